/*
 * Callback for an asynchronous result with an optional, empty-by-default error handler.
 */
package com.twilio.sync;

import com.twilio.util.ErrorInfo;

public interface SuccessListener<T> {
    void onSuccess(T result);

    default void onError(ErrorInfo errorInfo) {
    }
}
