/*
 * Turns the repository's stream-published notifications into public SyncStream.Message values.
 * Nothing happens until collected: each collect collects source and emits one converted message
 * for each notification, in source order.
 */
package com.twilio.sync.entities

import com.twilio.sync.repository.StreamMessagePublishedNotification
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps stream notifications to public API [SyncStream.Message] values.
 */
internal class SyncStreamImplMessageFlow(
    private val source: Flow<StreamMessagePublishedNotification>,
    private val streamImpl: SyncStreamImpl,
) : Flow<SyncStream.Message> {
    override suspend fun collect(collector: FlowCollector<SyncStream.Message>) {
        source.collect { notification ->
            collector.emit(streamImpl.toSyncMessage(notification))
        }
    }
}
