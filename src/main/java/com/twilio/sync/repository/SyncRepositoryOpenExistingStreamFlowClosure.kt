/*
 * Merges the results of looking up stream cache metadata by sid and by unique name into one value.
 */
package com.twilio.sync.repository

import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata

internal class SyncRepositoryOpenExistingStreamFlowClosure :
    suspend (StreamCacheMetadata?, StreamCacheMetadata?) -> StreamCacheMetadata? {
    /**
     * A non-null metadataBySid is returned even when metadataByUniqueName is also set; both null
     * gives null.
     */
    override suspend operator fun invoke(
        metadataBySid: StreamCacheMetadata?,
        metadataByUniqueName: StreamCacheMetadata?
    ): StreamCacheMetadata? = metadataBySid ?: metadataByUniqueName
}
