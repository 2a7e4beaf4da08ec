/*
 * Flow of Any? that routes each collection through StreamMessageTypeFilterCollector, so only
 * StreamMessagePublishedNotification values reach the collector.
 */
package com.twilio.sync.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SyncRepositoryGetStreamMessagesInlinedFilterIsInstanceClosure(private val upstream: Flow<Any?>) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(StreamMessageTypeFilterCollector(collector))
    }
}
