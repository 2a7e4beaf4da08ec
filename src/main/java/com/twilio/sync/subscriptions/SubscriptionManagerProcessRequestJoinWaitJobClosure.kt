/*
 * A suspending function object that ignores its CoroutineScope argument and suspends until the
 * held job has completed, joining it without cancelling it.
 */
package com.twilio.sync.subscriptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SubscriptionManagerProcessRequestJoinWaitJobClosure(
    private val waitCorrelationMessagesJob: Job,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        waitCorrelationMessagesJob.join()
    }
}
