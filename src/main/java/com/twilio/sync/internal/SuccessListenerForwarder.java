/*
 * Relays success and error results to a wrapped listener by posting each one to a Handler, so the
 * listener runs on that handler's thread. A null listener is accepted, and its results are
 * dropped.
 */
package com.twilio.sync.internal;

import android.os.Handler;

import com.twilio.sync.SuccessListener;
import com.twilio.util.ErrorInfo;

public class SuccessListenerForwarder<T> implements SuccessListener<T> {
    public SuccessListenerForwarder(final SuccessListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(final T value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The check happens inside the runnable, so a null listener still causes a post
                // that then does nothing.
                if(listener != null) {
                    listener.onSuccess(value);
                }
            }
        });
    }

    @Override
    public void onError(final ErrorInfo error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    final SuccessListener<T> listener;
    /**
     * Obtained from HandlerUtil once per forwarder, when the instance is constructed.
     */
    final Handler handler = HandlerUtil.setupListenerHandler();
}
