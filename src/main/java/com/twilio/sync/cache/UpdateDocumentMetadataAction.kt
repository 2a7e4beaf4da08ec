/*
 * Coroutine body that applies a document patch inside one transaction. It reads the cached row by
 * sid. It writes the patched row only when the patch's event id is strictly greater than the
 * stored one.
 */
package com.twilio.sync.cache

import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import com.twilio.util.logger
import kotlinx.coroutines.CoroutineScope

internal class UpdateDocumentMetadataAction(
    private val patch: DocumentCacheMetadataPatch,
    private val syncCache: SyncCache
) : suspend (CoroutineScope) -> DocumentCacheMetadata? {

    override suspend fun invoke(scope: CoroutineScope): DocumentCacheMetadata? {
        scope.logger.d { "updateDocumentData: $patch" }
        val documentSid = patch.sid
        // The read and the upsert share one transaction, so the lastEventId that is compared is
        // the same one that gets replaced.
        return syncCache.database.transactionWithResult {
            val metadata = syncCache.database.documentMetadataQueries.selectBySid(documentSid)
                .executeAsOneOrNull()

            // Example: with a stored lastEventId of 7, a patch with 8 is written and returned,
            // while a patch with 7 or 5 returns the stored row unchanged.
            return@transactionWithResult when {
                metadata == null -> {
                    logger.w { "updateDocumentData skipped: Metadata for the documentSid [$documentSid] not found" }
                    null
                }
                patch.lastEventId > metadata.lastEventId -> {
                    val updatedMetadata = metadata.update(patch)
                    syncCache.database.documentMetadataQueries.upsert(updatedMetadata)
                    updatedMetadata
                }
                else -> {
                    logger.i { "updateDocumentData skipped. Current lastEventId [${metadata.lastEventId}] $patch" }
                    metadata
                }
            }
        }
    }
}
