package com.twilio.sync.entities

internal class SyncStreamImplOpenClosure9(
    private val syncStream: SyncStreamImpl
) : suspend (SyncStream.Message) -> Unit {

    override suspend fun invoke(message: SyncStream.Message) {
        syncStream.events.onMessagePublished.emit(message)
    }
}
