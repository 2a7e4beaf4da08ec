/*
 * Logs each combined collector count of a stream at debug level, with the sid from its current
 * metadata, which must already be set.
 */
package com.twilio.sync.entities

import com.twilio.util.logger

/**
 * Debug-logs subscription count changes for the stream.
 */
internal class SyncStreamImplLogSubscriptionCountClosure(
    private val streamImpl: SyncStreamImpl,
) : suspend (Int) -> Unit {
    override suspend fun invoke(subscriptionCount: Int) {
        streamImpl.logger.d { "events.subscriptionCount: $subscriptionCount; sid: ${streamImpl.metadata.sid}" }
    }
}
