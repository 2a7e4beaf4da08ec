/*
 * Completes the shared deferred with null, which tells the waiter that the Twilsock connect
 * finished without an error.
 */
package com.twilio.sync.client

import com.twilio.util.ErrorInfo
import kotlinx.coroutines.CompletableDeferred

internal class ObserverConnectFinishedAction(
    private val onTwilsockConnectFinished: CompletableDeferred<ErrorInfo?>
) :
    () -> Unit {
    override fun invoke() {
        onTwilsockConnectFinished.complete(null)
    }
}
