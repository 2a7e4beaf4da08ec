/*
 * Flow step that calls subscribe() for a total collector count above zero and unsubscribe() at
 * zero; subscribe() ignores repeats.
 */
package com.twilio.sync.entities

internal class CollectionDelegateSubscriptionCountChangedClosure(
    private val delegate: CollectionDelegate
) : suspend (Int) -> Unit {
    override suspend fun invoke(subscriptionCount: Int) {
        if (subscriptionCount > 0) {
            delegate.subscribe()
        } else {
            delegate.unsubscribe()
        }
    }
}
