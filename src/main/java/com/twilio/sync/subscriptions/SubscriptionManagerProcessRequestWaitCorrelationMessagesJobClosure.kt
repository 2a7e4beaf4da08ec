/*
 * Runs as a job launched by processRequest and waits until every entity of one pending request has
 * been answered. It completes onFlowSubscribed once subscribed to onTerminalMessageProcessed, so
 * the request is sent only after that.
 */
package com.twilio.sync.subscriptions

import com.twilio.util.logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.takeWhile

internal class SubscriptionManagerProcessRequestWaitCorrelationMessagesJobClosure(
    private val manager: SubscriptionManager,
    private val onFlowSubscribed: CompletableDeferred<Unit>,
    private val pendingSubscription: PendingSubscription,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Keeps listening until every subscription of the pending request has been handled
        manager.onTerminalMessageProcessed
            .onSubscription { onFlowSubscribed.complete(Unit) }
            .takeWhile { pendingSubscription.subscriptions.isNotEmpty() }
            .collect()
        // The emptiness check runs on each emitted id, from any request, so the job ends at the
        // first id seen after the set became empty.
        scope.logger.d { "All subscriptions with correlationId ${pendingSubscription.correlationId} have been handled" }
    }
}
