package com.twilio.sync;

import androidx.annotation.RestrictTo;

public final class EventContext {
    private boolean local_;

    /**
     * Private; the library makes instances through {@link #create(boolean)}.
     */
    private EventContext(boolean local) {
        this.local_ = local;
    }

    /**
     * For the library's bridge to the core, which tells this client's own changes (local) from
     * those of other clients.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static EventContext create(boolean local) {
        return new EventContext(local);
    }

    public boolean isLocal() {
        return local_;
    }
}
