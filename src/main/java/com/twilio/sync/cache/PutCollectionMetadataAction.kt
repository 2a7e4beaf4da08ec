/*
 * Writes collection metadata within a transaction and refuses to replace a stored row that carries
 * a newer lastEventId. The incoming metadata is merged with the current row before the upsert.
 * Either the stored or the merged value is returned, so callers see what the cache now holds.
 */
package com.twilio.sync.cache

import com.squareup.sqldelight.TransactionWithReturn
import com.twilio.sync.cache.persistent.getCollectionMetadataQueries
import com.twilio.sync.utils.CollectionMetadata
import com.twilio.util.getLogger

@Suppress("RedundantCompanionReference")
internal class PutCollectionMetadataAction(
    private val cache: SyncCache,
    private val metadata: CollectionMetadata
) : (TransactionWithReturn<CollectionMetadata>) -> CollectionMetadata {
    override fun invoke(transaction: TransactionWithReturn<CollectionMetadata>): CollectionMetadata {
        val currentMetadata = cache.database.getCollectionMetadataQueries()
            .selectBySid(metadata.collectionType, metadata.sid)
            .executeAsOneOrNull()
        // Equal event ids are not skipped: a stored 5 against an incoming 5 goes on to merge,
        // while a stored 6 against an incoming 5 returns the stored row.
        if (currentMetadata != null && currentMetadata.lastEventId > metadata.lastEventId) {
            transaction.getLogger().i {
                "put CollectionMetadata with eventId [${metadata.lastEventId}] skipped. " +
                    "Current lastEventId [${currentMetadata.lastEventId}]"
            }
            return currentMetadata
        }

        val mergedMetadata = metadata.merge(currentMetadata)
        cache.database.getCollectionMetadataQueries().upsert(mergedMetadata)
        return mergedMetadata
    }
}
