/*
 * Passes each subscription state to SyncStreamImpl.checkIfStreamRemoved, which marks the stream
 * removed on a not-found failure.
 */
package com.twilio.sync.entities

import com.twilio.sync.subscriptions.SubscriptionState

internal class SyncStreamImplCheckIfRemovedClosure(
    private val syncStream: SyncStreamImpl
) : suspend (SubscriptionState) -> Unit {

    override suspend fun invoke(state: SubscriptionState) {
        syncStream.checkIfStreamRemoved(state)
    }
}
