/*
 * Writes a page of collection items and its range bounds into the cache in one database
 * transaction. Items are first flagged so that only the first is left-bound and only the last is
 * right-bound. PutBoundedItemsAction then stores them and updates the metadata, returning one
 * CacheResult per item.
 */
package com.twilio.sync.cache

import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.CollectionType
import com.twilio.util.getLogger
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.putAction(
    cache: SyncCache,
    items: List<CollectionItemData>,
    collectionSid: String,
    beginId: CollectionItemId?,
    endId: CollectionItemId?,
    collectionType: CollectionType,
    isCollectionEmpty: Boolean,
    updateMetadataLastEventId: Boolean
): List<CacheResult<CollectionItemData>> {
    getLogger().d {
        "put sid: $collectionSid; itemsCount: ${items.size}; beginId: ${beginId?.id}; endId: ${endId?.id}"
    }

    // For three items the flags are (true,false), (false,false), (false,true); a single item gets
    // both flags true, and an empty list stays empty.
    val boundedItems = items.mapIndexed { index, item ->
        item.copy(
            isLeftBound = (index == 0),
            isRightBound = (index == items.size - 1)
        )
    }

    return cache.database.transactionWithResult {
        PutBoundedItemsAction(
            cache = cache,
            collectionType = collectionType,
            collectionSid = collectionSid,
            isCollectionEmpty = isCollectionEmpty,
            boundedItems = boundedItems,
            beginId = beginId,
            endId = endId,
            updateMetadataLastEventId = updateMetadataLastEventId
        ).invoke(this)
    }
}
