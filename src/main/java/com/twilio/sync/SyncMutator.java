/*
 * Base class for a mutation callback: onApplied gets the current JSON object and returns null
 * unless overridden, and the object tracks its own disposed state.
 */
package com.twilio.sync;

import org.json.JSONObject;

public abstract class SyncMutator implements Disposable {
    public JSONObject onApplied(JSONObject current) {
        return null;
    }

    @Override
    public void dispose() {
        // Disposing twice throws.
        checkDisposed("dispose");
        isDisposed = true;
    }

    private void checkDisposed(String fn) {
        if(isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in Mutator#"+fn);
        }
    }

    /**
     * Set by dispose and never cleared.
     */
    private boolean isDisposed = false;
}
