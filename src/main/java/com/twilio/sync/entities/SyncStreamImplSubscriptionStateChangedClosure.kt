/*
 * Makes each received subscription state the current value of the stream's
 * onSubscriptionStateChanged, replacing the state before it.
 */
package com.twilio.sync.entities

import com.twilio.sync.subscriptions.SubscriptionState

internal class SyncStreamImplSubscriptionStateChangedClosure(
    private val syncStream: SyncStreamImpl
) : suspend (SubscriptionState) -> Unit {

    override suspend fun invoke(state: SubscriptionState) {
        syncStream.events.onSubscriptionStateChanged.value = state
    }
}
