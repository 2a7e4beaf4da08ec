package com.twilio.sync;

import com.twilio.sync.internal.LibLoader;

import org.json.JSONObject;

public abstract class SyncMutator implements Disposable {
    public SyncMutator() {
        // Native libraries must be loaded before nativeInit, which is itself a native method.
        LibLoader.loadNativeLibraries();
        nativeHandle = nativeInit();
    }

    /**
     * Override to return a result for the given current value; this base version always returns
     * null.
     */
    public JSONObject onApplied(JSONObject current) {
        return null;
    }

    @Override
    public void dispose() {
        // Disposing twice throws rather than freeing the native side again.
        checkDisposed("dispose");
        nativeDispose();
        nativeHandle = 0;
        isDisposed = true;
    }

    private void checkDisposed(String fn) {
        if(isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in Mutator#"+fn);
        }
    }

    private native long nativeInit();
    private native void nativeDispose();

    private long nativeHandle;
    private boolean isDisposed = false;
}
