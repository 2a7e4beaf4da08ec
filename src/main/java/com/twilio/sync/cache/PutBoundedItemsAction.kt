/*
 * Applies a page of bounded items to the cache inside a transaction. It records whether the
 * collection is empty, stores each item through putInternal in list order, and only afterwards
 * updates the collection's begin and end ids. The returned results keep the order of boundedItems.
 */
package com.twilio.sync.cache

import com.squareup.sqldelight.TransactionWithReturn
import com.twilio.sync.cache.persistent.getCollectionMetadataQueries
import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.CollectionType

@Suppress("RedundantCompanionReference")
internal class PutBoundedItemsAction(
    private val cache: SyncCache,
    private val collectionType: CollectionType,
    private val collectionSid: String,
    private val isCollectionEmpty: Boolean,
    private val boundedItems: List<CollectionItemData>,
    private val beginId: CollectionItemId?,
    private val endId: CollectionItemId?,
    private val updateMetadataLastEventId: Boolean
) : (TransactionWithReturn<List<CacheResult<CollectionItemData>>>) -> List<CacheResult<CollectionItemData>> {
    override fun invoke(transaction: TransactionWithReturn<List<CacheResult<CollectionItemData>>>):
        List<CacheResult<CollectionItemData>> {
        // Store the collection's isEmpty flag in its metadata
        cache.database.getCollectionMetadataQueries()
            .updateIsEmpty(collectionType, collectionSid, isCollectionEmpty)

        val result = boundedItems.map {
            cache.putInternal(it, updateMetadataLastEventId)
        }
        // A null beginId or endId leaves the stored value as it was. Both bounds are written after
        // all items, within the same transaction.
        if (beginId != null) {
            cache.database.getCollectionMetadataQueries().updateBeginId(collectionSid, beginId)
        }
        if (endId != null) {
            cache.database.getCollectionMetadataQueries().updateEndId(collectionSid, endId)
        }
        return result
    }
}
