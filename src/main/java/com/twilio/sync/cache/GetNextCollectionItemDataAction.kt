/*
 * Transaction body that finds a cached list or map item. With no id, it returns the first item,
 * read through the metadata's beginId; with an id, it returns the row after that id. It answers
 * from the cache only when the cached rows show what follows. The result is null when the metadata
 * is missing, when beginId is unknown, when the given item is uncached or right bound, or when no
 * row is found.
 */
package com.twilio.sync.cache

import com.squareup.sqldelight.TransactionWithReturn
import com.twilio.sync.cache.persistent.getCollectionItemDataQueries
import com.twilio.sync.cache.persistent.getCollectionMetadataQueries
import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.CollectionType
import com.twilio.util.logger

internal class GetNextCollectionItemDataAction(
    private val itemId: CollectionItemId?,
    private val syncCache: SyncCache,
    private val collectionType: CollectionType,
    private val collectionSid: String
) : (TransactionWithReturn<CollectionItemData?>) -> CollectionItemData? {

    override fun invoke(transaction: TransactionWithReturn<CollectionItemData?>): CollectionItemData? {
        val logger = transaction.logger
        // itemId null means the first call without CollectionItemId
        val query = if (itemId == null) {
            val metadata = getCollectionMetadataQueries(syncCache.database)
                .selectBySid(collectionType, collectionSid)
                .executeAsOneOrNull()
                ?: run {
                    if (logger.isWarnEnabled) {
                        logger.w("getNextCollectionItemData: cannot find metadata for $collectionSid", null)
                    }
                    return null
                }
            // A null beginId means the id of the collection's first item isn't known locally, so
            // no row can be called first.
            if (metadata.beginId == null) {
                // No items in local storage
                if (logger.isDebugEnabled) {
                    logger.d("getNextCollectionItemData: beginId for $collectionSid is not in cached", null)
                }
                return null
            }
            // The first-call path returns the item at beginId itself, not the one after it; that
            // row may still be absent, which gives null.
            getCollectionItemDataQueries(syncCache.database)
                .selectOne(collectionSid, metadata.beginId)
        } else {
            val item = getCollectionItemDataQueries(syncCache.database)
                .selectOne(collectionSid, itemId)
                .executeAsOneOrNull()

            // isRightBound marks the last item of a run stored as consecutive, so the next stored
            // row after it may not be its real successor.
            if (item == null || item.isRightBound) {
                // Cannot use next item from cache
                if (logger.isDebugEnabled) {
                    logger.d(
                        "getNextCollectionItemData: item with id ${itemId.id} is rightBound or not cached." +
                                " Cannot return next item from cache (not sure if it's in cache or not).",
                        null
                    )
                }
                return null
            }

            // The item is cached and not right bound, so the row that selectNext finds belongs to
            // the same consecutive run.
            getCollectionItemDataQueries(syncCache.database)
                .selectNext(collectionSid, itemId)
        }

        val item = query.executeAsOneOrNull()
        if (logger.isDebugEnabled) {
            logger.d(
                "getNextCollectionItemData: $collectionSid ${itemId?.id} return: ${item?.itemId?.id}",
                null
            )
        }
        return item
    }
}
