/*
 * Base class for stream event callbacks. Each of the four callbacks is an empty no-op until a
 * subclass overrides it. dispose marks the observer as disposed.
 */
package com.twilio.sync;

import com.twilio.util.ErrorInfo;

public abstract class SyncStreamObserver implements Disposable {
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
        // A second dispose throws IllegalStateException naming StreamObserver#dispose.
        checkDisposed("dispose");
        isDisposed = true;
    }

    private void checkDisposed(String fn) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in StreamObserver#" + fn);
        }
    }

    private boolean isDisposed = false;
}
