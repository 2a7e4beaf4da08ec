/*
 * Hands each StreamCacheMetadata value to streamImpl.handleMetadataChanged, and fits as the action
 * of a collect over metadata values.
 */
package com.twilio.sync.entities

import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata

/**
 * Notifies the stream about changed metadata.
 */
internal class SyncStreamImplMetadataChangedClosure(
    private val streamImpl: SyncStreamImpl,
) : suspend (StreamCacheMetadata) -> Unit {
    override suspend fun invoke(metadata: StreamCacheMetadata) {
        streamImpl.handleMetadataChanged(metadata)
    }
}
