package com.twilio.sync;

import com.twilio.sync.internal.LibLoader;
import com.twilio.util.ErrorInfo;

/**
 * Subclasses override only the events they need; every callback defaults to doing nothing.
 */
public abstract class SyncStreamObserver implements Disposable {
    public SyncStreamObserver() {
        // Native libraries must be loaded before nativeInit creates the native counterpart.
        LibLoader.loadNativeLibraries();
        nativeHandle = nativeInit();
    }

    public void onOpened(SyncStream syncStream) {
    }

    public void onRemoved(EventContext eventContext) {
    }

    public void onMessagePublished(EventContext eventContext, SyncStream.Message message) {
    }

    public void onErrorOccurred(ErrorInfo errorInfo) {
    }

    @Override
    public void dispose() {
        // A second dispose throws IllegalStateException instead of freeing the native side twice.
        checkDisposed("dispose");
        nativeDispose();
        nativeHandle = 0;
        isDisposed = true;
    }

    private void checkDisposed(String fn) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in StreamObserver#" + fn);
        }
    }

    private native long nativeInit();
    private native void nativeDispose();

    private long nativeHandle;
    private boolean isDisposed = false;
}
