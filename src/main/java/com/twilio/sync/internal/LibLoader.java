package com.twilio.sync.internal;

import android.content.Context;

import com.twilio.util.ApplicationContextHolder;

/**
 * The core is Kotlin code on the class path, so no native library is left to load. What the core still
 * needs once a Context is known is the application context: its cache keeps a database there, and the
 * Context given to the client may be an Activity that must not outlive its screen.
 */
public final class LibLoader {
    private LibLoader() {
    }

    public static void loadNativeLibraries(Context context) {
        if (context != null) {
            ApplicationContextHolder.setApplicationContext(context.getApplicationContext());
        }
    }
}
