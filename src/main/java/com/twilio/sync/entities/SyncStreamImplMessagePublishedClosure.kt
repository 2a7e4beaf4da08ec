/*
 * Forwards each message to the stream's onMessagePublished events, suspending while that emit
 * suspends.
 */
package com.twilio.sync.entities

internal class SyncStreamImplMessagePublishedClosure(
    private val syncStream: SyncStreamImpl
) : suspend (SyncStream.Message) -> Unit {

    override suspend fun invoke(message: SyncStream.Message) {
        syncStream.events.onMessagePublished.emit(message)
    }
}
