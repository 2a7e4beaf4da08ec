/*
 * Base for callbacks that receive one document's open, update, remove and error events, each
 * passed as arguments. Its only state is a disposed flag. Dispose sets it, and a second call
 * throws IllegalStateException. No callback reads the flag.
 */
package com.twilio.sync;

import com.twilio.util.ErrorInfo;

import org.json.JSONObject;

/**
 * Every callback defaults to a no-op. Subclasses override only the events they need.
 */
public abstract class SyncDocumentObserver implements Disposable {
    private boolean isDisposed = false;

    public void onOpened(SyncDocument document) {

    }

    public void onRemoved(EventContext context, JSONObject oldData) {

    }

    public void onUpdated(EventContext context, JSONObject data, JSONObject oldData) {

    }

    public void onErrorOccurred(ErrorInfo errorInfo) {

    }

    @Override
    public void dispose() {
        checkDisposed("dispose");
        isDisposed = true;
    }

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException(
                    "Attempt to use a disposed object in DocumentObserver#" + methodName);
        }
    }
}
