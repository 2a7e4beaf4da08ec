package com.twilio.sync.entities

// Subscribes while there are listeners and unsubscribes once the count drops to zero.
internal class SyncStreamImplSubscriptionCountChangedClosure(
    private val syncStream: SyncStreamImpl
) : suspend (Int) -> Unit {

    override suspend fun invoke(count: Int) {
        if(count > 0) {
            syncStream.subscribe()
        } else {
            syncStream.unsubscribe()
        }
    }
}
