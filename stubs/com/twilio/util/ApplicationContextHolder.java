// Stand-in for the outside common-utilities library: holds the Android Context the library was given,
// for code that has no Context of its own (the cache's database driver). Java assigns the field,
// Kotlin calls the accessors.
package com.twilio.util;

import android.content.Context;

public final class ApplicationContextHolder {
    public static Context applicationContext;

    private ApplicationContextHolder() {
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
