package com.twilio.sync;

import java.util.ArrayList;

class SyncListPaginatorImpl implements SyncListPaginator, Disposable {
    private long nativeHandle;

    private SyncListPaginatorImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public native ArrayList<SyncList.Item> getItems();

    @Override
    public native long getPageSize();

    @Override
    public native boolean hasNextPage();

    @Override
    public native boolean hasPreviousPage();

    @Override
    public native void requestNextPage(Listener listener);

    @Override
    public native void requestPreviousPage(Listener listener);

    @Override
    public void dispose() {
        checkDisposed("dispose");
        nativeDispose();
        nativeHandle = 0;

        isDisposed = true;
    }

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncListPaginator#" + methodName);
        }
    }

    private native void nativeDispose();

    private boolean isDisposed = false;
}
