/*
 * Upserts document metadata within a transaction unless the cached row is at least as new. The
 * incoming row replaces the stored one without any merge, and the method returns whichever row the
 * cache holds afterwards.
 */
package com.twilio.sync.cache

import com.squareup.sqldelight.TransactionWithReturn
import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import com.twilio.util.getLogger

internal class PutDocumentMetadataAction(
    private val cache: SyncCache,
    private val metadata: DocumentCacheMetadata
) : (TransactionWithReturn<DocumentCacheMetadata>) -> DocumentCacheMetadata {
    override fun invoke(transaction: TransactionWithReturn<DocumentCacheMetadata>): DocumentCacheMetadata {
        val currentMetadata = cache.database.documentMetadataQueries.selectBySid(metadata.sid)
            .executeAsOneOrNull()
        // Unlike the collection case, ties are skipped: a stored 5 against an incoming 5 keeps the
        // stored row.
        val latestMetadata = currentMetadata?.takeIf { it.lastEventId >= metadata.lastEventId }
        if (latestMetadata != null) {
            transaction.getLogger().i {
                "put DocumentCacheMetadata with eventId [${metadata.lastEventId}] skipped. " +
                    "Current lastEventId [${latestMetadata.lastEventId}]"
            }
            return latestMetadata
        }

        cache.database.documentMetadataQueries.upsert(metadata)
        return metadata
    }
}
