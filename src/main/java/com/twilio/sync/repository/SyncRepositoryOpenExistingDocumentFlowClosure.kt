/*
 * Chooses document cache metadata from two lookups when opening an existing document, preferring
 * the lookup by sid.
 */
package com.twilio.sync.repository

import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata

internal class SyncRepositoryOpenExistingDocumentFlowClosure :
    suspend (DocumentCacheMetadata?, DocumentCacheMetadata?) -> DocumentCacheMetadata? {
    /**
     * Falls back to metadataByUniqueName only when metadataBySid is null; if both are null, the
     * result is null.
     */
    override suspend operator fun invoke(
        metadataBySid: DocumentCacheMetadata?,
        metadataByUniqueName: DocumentCacheMetadata?
    ): DocumentCacheMetadata? = metadataBySid ?: metadataByUniqueName
}
