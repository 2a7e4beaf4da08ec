package com.twilio.sync;

class SyncListIteratorImpl implements SyncListIterator, Disposable {
    private long nativeHandle;

    private SyncListIteratorImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public native SyncList.Item getItem();

    @Override
    public native void requestNextItem(SuccessListener<SyncListIterator> onSuccess);

    @Override
    public void dispose() {
        checkDisposed("dispose");
        nativeDispose();
        nativeHandle = 0;

        isDisposed = true;
    }

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncListIterator#" + methodName);
        }
    }

    private native void nativeDispose();

    private boolean isDisposed = false;
}
