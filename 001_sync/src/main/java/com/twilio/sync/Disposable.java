package com.twilio.sync;

/**
 * Releases the native resource. The implementations shown throw IllegalStateException if this is
 * called a second time.
 */
interface Disposable {
    void dispose();
}
