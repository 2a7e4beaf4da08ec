/*
 * Transaction body that records the deletion of a collection item as a row marked deleted, not by
 * removing the row. A cached item is copied with the new update date, event id and deleted flag.
 * An uncached item becomes a placeholder row. Either row then goes through SyncCache.putInternal,
 * which keeps whichever row has the newer event id and may adjust the collection's metadata.
 */
package com.twilio.sync.cache

import com.squareup.sqldelight.TransactionWithReturn
import com.twilio.sync.cache.persistent.getCollectionItemDataQueries
import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import com.twilio.util.emptyJsonObject
import com.twilio.util.logger
import kotlinx.datetime.Instant

internal class DeleteCollectionItemAction(
    private val syncCache: SyncCache,
    private val collectionSid: String,
    private val itemId: CollectionItemId,
    private val dateUpdated: Instant,
    private val eventId: Long,
    private val updateMetadataLastEventId: Boolean
): (TransactionWithReturn<CacheResult<CollectionItemData>>) -> CacheResult<CollectionItemData> {

    override fun invoke(
        transaction: TransactionWithReturn<CacheResult<CollectionItemData>>
    ): CacheResult<CollectionItemData> {
        val logger = transaction.logger
        // Mark cached item as deleted if the cache item exists or create
        // a fake one if the cached item is absent
        val item = getCollectionItemDataQueries(syncCache.database).selectOne(
            collectionSid, itemId
        ).executeAsOneOrNull()?.copy(
            dateUpdated = dateUpdated,
            lastEventId = eventId,
            isDeleted = true
        )
        // Placeholder: created and updated dates are both dateUpdated, there is no expiry, the
        // revision is empty and the data is an empty JSON object; left bound, right bound and
        // deleted are all true.
        val deletedItem = item ?: CollectionItemData(
            collectionSid,
            itemId,
            dateUpdated,
            dateUpdated,
            null,
            "",
            eventId,
            emptyJsonObject(),
            true,
            true,
            true
        ).also {
            if (logger.isDebugEnabled) {
                logger.d("deleteCollectionItem: item not found in cache. Putting fake item: $it", null)
            }
        }

        // For an item that was cached, putInternal gives Removed when the new event id is higher
        // and the item wasn't already deleted, and NotModified otherwise.
        return syncCache.putInternal(deletedItem, updateMetadataLastEventId)
            // A fake item is reported as not modified
            .let { if (item == null) CacheResult.NotModified(deletedItem) else it }
    }
}
