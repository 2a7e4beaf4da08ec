package com.twilio.sync;

import java.util.ArrayList;

class SyncMapPaginatorImpl implements SyncMapPaginator, Disposable {
    /**
     * Private constructor wrapping an existing native handle, so no other class builds a paginator
     * directly.
     */
    private SyncMapPaginatorImpl(long handle) {
        nativeHandle = handle;
    }

    @Override
    public native boolean hasNextPage();

    @Override
    public native boolean hasPreviousPage();

    @Override
    public native void requestNextPage(final SyncMapPaginator.Listener listener);

    @Override
    public native void requestPreviousPage(final SyncMapPaginator.Listener listener);

    @Override
    public native long getPageSize();

    @Override
    public native ArrayList<SyncMap.Item> getItems();

    @Override
    public void dispose() {
        // A second dispose throws IllegalStateException instead of releasing the native object
        // twice.
        checkDisposed("dispose");
        nativeDispose();
        // Cleared after release so the stale native address is not kept.
        nativeHandle = 0;
        isDisposed = true;
    }

    private void checkDisposed(String fn) {
        if(isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncMapPaginator#"+fn);
        }
    }

    private native void nativeDispose();

    private long nativeHandle;

    private boolean isDisposed = false;
}
