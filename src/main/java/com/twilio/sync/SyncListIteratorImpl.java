/*
 * Adapts a native cursor over list items to the public iterator: getItem reads the cursor's
 * current item, and requestNextItem asks the cursor to advance. dispose closes the cursor once; a
 * second call throws IllegalStateException.
 */
package com.twilio.sync;

import com.twilio.sync.internal.Cursor;
import com.twilio.sync.internal.SuccessListenerForwarder;

class SyncListIteratorImpl implements SyncListIterator, Disposable {
    private final Cursor<SyncList.Item> nativeHandle;

    SyncListIteratorImpl(Cursor<SyncList.Item> nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public SyncList.Item getItem() {
        return nativeHandle.getItem();
    }

    @Override
    public void requestNextItem(SuccessListener<SyncListIterator> onSuccess) {
        // Passes this object to the cursor along with the wrapped listener, so the success
        // callback can hand back this same iterator.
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
            throw new IllegalStateException("Attempt to use a disposed object in SyncListIterator#" + methodName);
        }
    }

    private void nativeDispose() {
        nativeHandle.close();
    }

    private boolean isDisposed = false;
}
