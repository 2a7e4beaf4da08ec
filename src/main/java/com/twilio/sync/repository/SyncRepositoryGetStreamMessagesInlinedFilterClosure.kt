/*
 * A Flow that wraps the caller's collector in StreamMessageSidFilterCollector, so collecting it
 * yields only notifications for one stream.
 */
package com.twilio.sync.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SyncRepositoryGetStreamMessagesInlinedFilterClosure(
    private val upstream: Flow<StreamMessagePublishedNotification>,
    private val streamSid: String
) : Flow<StreamMessagePublishedNotification> {

    override suspend fun collect(collector: FlowCollector<StreamMessagePublishedNotification>) {
        // Every collect call collects upstream again, so each collector gets its own filtered
        // pass.
        upstream.collect(StreamMessageSidFilterCollector(collector, streamSid))
    }
}
