/*
 * Resolves metadata for opening an existing collection from two lookups, one by sid and one by
 * unique name.
 */
package com.twilio.sync.repository

import com.twilio.sync.utils.CollectionMetadata

internal class SyncRepositoryOpenExistingCollectionFlowClosure :
    suspend (CollectionMetadata?, CollectionMetadata?) -> CollectionMetadata? {
    /**
     * The sid result wins when both exist; the unique-name result is used only when the sid result
     * is null.
     */
    override suspend operator fun invoke(
        metadataBySid: CollectionMetadata?,
        metadataByUniqueName: CollectionMetadata?
    ): CollectionMetadata? = metadataBySid ?: metadataByUniqueName
}
