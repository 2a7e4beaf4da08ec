package com.twilio.sync;

/**
 * Releases what the object holds in the core. The implementations shown throw
 * IllegalStateException if this is called a second time.
 */
interface Disposable {
    void dispose();
}
