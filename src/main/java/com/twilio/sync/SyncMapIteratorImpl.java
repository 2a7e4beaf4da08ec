/*
 * Adapts a native cursor over map items to the public iterator: getItem returns the cursor's
 * current item, and requestNextItem asks the cursor to advance. dispose closes the cursor once;
 * calling it again throws IllegalStateException.
 */
package com.twilio.sync;

import com.twilio.sync.internal.Cursor;
import com.twilio.sync.internal.SuccessListenerForwarder;

class SyncMapIteratorImpl implements SyncMapIterator, Disposable {
    private final Cursor<SyncMap.Item> nativeHandle;

    SyncMapIteratorImpl(Cursor<SyncMap.Item> nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public SyncMap.Item getItem() {
        return nativeHandle.getItem();
    }

    @Override
    public void requestNextItem(SuccessListener<SyncMapIterator> onSuccess) {
        // Hands this object to the cursor with the wrapped listener so the success callback can
        // return this same iterator.
        nativeHandle.next(this, new SuccessListenerForwarder<>(onSuccess));
    }

    @Override
    public void dispose() {
        checkDisposed("dispose");
        nativeDispose();

        isDisposed = true;
    }

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncMapIterator#" + methodName);
        }
    }

    private void nativeDispose() {
        nativeHandle.close();
    }

    private boolean isDisposed = false;
}
