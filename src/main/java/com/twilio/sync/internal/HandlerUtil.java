package com.twilio.sync.internal;

import android.os.Handler;
import android.os.Looper;

public final class HandlerUtil {
    private HandlerUtil() {
    }

    /**
     * A Handler on the calling thread's Looper, so results come back on the thread that asked; a thread
     * without a Looper gets the main one.
     */
    public static Handler setupListenerHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }
}
