/*
 * Completes the shared deferred with the reported error. If the deferred is already completed, the
 * first result stays.
 */
package com.twilio.sync.client

import com.twilio.util.ErrorInfo
import kotlinx.coroutines.CompletableDeferred

internal class ObserverErrorAction(
    private val onTwilsockConnectFinished: CompletableDeferred<ErrorInfo?>
) :
    (ErrorInfo) -> Unit {
    override fun invoke(errorInfo: ErrorInfo) {
        onTwilsockConnectFinished.complete(errorInfo)
    }
}
