package com.twilio.sync;

class SyncMapIteratorImpl implements SyncMapIterator, Disposable {
    private long nativeHandle;

    private SyncMapIteratorImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public native SyncMap.Item getItem();

    @Override
    public native void requestNextItem(SuccessListener<SyncMapIterator> onSuccess);

    @Override
    public void dispose() {
        checkDisposed("dispose");
        nativeDispose();
        nativeHandle = 0;

        isDisposed = true;
    }

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncMapIterator#" + methodName);
        }
    }

    private native void nativeDispose();

    private boolean isDisposed = false;
}
