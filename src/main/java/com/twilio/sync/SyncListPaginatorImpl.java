/*
 * Wraps one native page of list items: the getters read from that page, and the two request
 * methods ask it to load the neighbouring page, build a new SyncListPaginatorImpl around the
 * result and report it through the caller's Listener. A navigation request yields a new paginator
 * object rather than changing this one.
 */
package com.twilio.sync;

import com.twilio.sync.internal.Page;
import com.twilio.sync.internal.SuccessListenerForwarder;
import com.twilio.util.ErrorInfo;

import java.util.ArrayList;

class SyncListPaginatorImpl implements SyncListPaginator, Disposable {
    private Page<SyncList.Item> nativeHandle;

    SyncListPaginatorImpl(Page<SyncList.Item> nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public ArrayList<SyncList.Item> getItems() {
        return nativeHandle.getItems();
    }

    @Override
    public long getPageSize() {
        return nativeHandle.getPageSize();
    }

    @Override
    public boolean hasNextPage() {
        return nativeHandle.getHasNextPage();
    }

    @Override
    public boolean hasPreviousPage() {
        return nativeHandle.getHasPreviousPage();
    }

    @Override
    public void requestNextPage(Listener listener) {
        // true selects the following page; requestPreviousPage passes false.
        nativeHandle.request(true, SyncListPaginatorImpl::new, forward(listener));
    }

    @Override
    public void requestPreviousPage(Listener listener) {
        nativeHandle.request(false, SyncListPaginatorImpl::new, forward(listener));
    }

    /**
     * Routes SuccessListener callbacks to the two-method Listener: onSuccess goes to onPageLoaded
     * and onError to onError. The adapter is then wrapped in a SuccessListenerForwarder, as the
     * other request paths do.
     */
    private static SuccessListener<SyncListPaginator> forward(Listener listener) {
        return new SuccessListenerForwarder<>(new SuccessListener<SyncListPaginator>() {
            @Override
            public void onSuccess(SyncListPaginator page) {
                listener.onPageLoaded(page);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                listener.onError(errorInfo);
            }
        });
    }

    @Override
    public void dispose() {
        checkDisposed("dispose");
        // Drops the reference to the page; no close call is made on it.
        nativeHandle = null;

        isDisposed = true;
    }

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncListPaginator#" + methodName);
        }
    }

    private boolean isDisposed = false;
}
