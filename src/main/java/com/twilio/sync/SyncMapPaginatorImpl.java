/*
 * Adapts one loaded page of map items to the SyncMapPaginator interface. The wrapped page reports
 * the size, the items and whether neighbouring pages exist. Requesting a neighbour asks the page
 * to load it, wrap the result in a new paginator and report that paginator to the caller's
 * listener, so the current paginator is never changed by paging.
 */
package com.twilio.sync;

import com.twilio.sync.internal.Page;
import com.twilio.sync.internal.SuccessListenerForwarder;
import com.twilio.util.ErrorInfo;

import java.util.ArrayList;

class SyncMapPaginatorImpl implements SyncMapPaginator, Disposable {
    /**
     * Wraps one page the core loaded; SyncMapImpl builds the first one, each paginator the next and
     * previous ones.
     */
    SyncMapPaginatorImpl(Page<SyncMap.Item> handle) {
        nativeHandle = handle;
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
    public void requestNextPage(final SyncMapPaginator.Listener listener) {
        // Passing true selects the next page, and the constructor reference turns the loaded page
        // into a fresh paginator.
        nativeHandle.request(true, SyncMapPaginatorImpl::new, forward(listener));
    }

    @Override
    public void requestPreviousPage(final SyncMapPaginator.Listener listener) {
        // Passing false selects the previous page; everything else matches requestNextPage.
        nativeHandle.request(false, SyncMapPaginatorImpl::new, forward(listener));
    }

    @Override
    public long getPageSize() {
        return nativeHandle.getPageSize();
    }

    @Override
    public ArrayList<SyncMap.Item> getItems() {
        return nativeHandle.getItems();
    }

    /**
     * Converts one listener shape to the other: success calls onPageLoaded with the new paginator,
     * and errors pass through unchanged. The forwarder wraps the whole adapter.
     */
    private static SuccessListener<SyncMapPaginator> forward(SyncMapPaginator.Listener listener) {
        return new SuccessListenerForwarder<>(new SuccessListener<SyncMapPaginator>() {
            @Override
            public void onSuccess(SyncMapPaginator page) {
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
        // A second dispose throws IllegalStateException.
        checkDisposed("dispose");
        // Cleared so the page's items are not kept.
        nativeHandle = null;
        isDisposed = true;
    }

    private void checkDisposed(String fn) {
        if(isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncMapPaginator#"+fn);
        }
    }

    /**
     * Not final, because dispose clears it.
     */
    private Page<SyncMap.Item> nativeHandle;

    private boolean isDisposed = false;
}
