package com.twilio.sync;

public final class EventContext {
    private boolean local_;

    /**
     * Private, so instances cannot be created from Java outside this class.
     */
    private EventContext(boolean local) {
        this.local_ = local;
    }

    public boolean isLocal() {
        return local_;
    }
}
