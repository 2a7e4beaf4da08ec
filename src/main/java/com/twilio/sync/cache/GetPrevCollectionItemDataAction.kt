/*
 * Finds, inside a database transaction, the cached collection item that comes before a given item,
 * or the item at the collection's endId when no id is given. With a null itemId it reads the
 * collection metadata and selects the item stored under metadata.endId. Otherwise it first checks
 * that the given item is cached and not left-bound, then runs selectPrev. Missing metadata, a null
 * endId or an unusable item each give null, with a warning or debug log.
 */
package com.twilio.sync.cache

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransactionWithReturn
import com.twilio.sync.cache.persistent.getCollectionItemDataQueries
import com.twilio.sync.cache.persistent.getCollectionMetadataQueries
import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.CollectionType
import com.twilio.util.getLogger

@Suppress("RedundantCompanionReference")
internal class GetPrevCollectionItemDataAction(
    private val itemId: CollectionItemId?,
    private val cache: SyncCache,
    private val collectionType: CollectionType,
    private val collectionSid: String
) : (TransactionWithReturn<CollectionItemData?>) -> CollectionItemData? {
    override fun invoke(transaction: TransactionWithReturn<CollectionItemData?>): CollectionItemData? {
        val query: Query<CollectionItemData>
        // A null itemId does not mean "before nothing": the result is the item stored at endId
        // itself, not the one preceding it.
        if (itemId == null) {
            val metadata = cache.database.getCollectionMetadataQueries().selectBySid(collectionType, collectionSid)
                .executeAsOneOrNull()
            if (metadata == null) {
                transaction.getLogger().w { "getPrevCollectionItemData: cannot find metadata for $collectionSid" }
                return null
            }
            val endId = metadata.endId
            if (endId == null) {
                transaction.getLogger().d { "getPrevCollectionItemData: endId for $collectionSid is not in cached" }
                return null
            }
            query = cache.database.getCollectionItemDataQueries().selectOne(collectionSid, endId)
        } else {
            // if item is not in cache or is leftBound then we are not able to return prev item,
            // because we are not sure if it's in cache or not
            val item =
                cache.database.getCollectionItemDataQueries().selectOne(collectionSid, itemId).executeAsOneOrNull()
            if (item == null || item.isLeftBound) {
                transaction.getLogger().d {
                    "getPrevCollectionItemData: item with id ${itemId.id} is leftBound or not cached." +
                        " Cannot return prev item from cache (not sure if it's in cache or not)."
                }
                return null
            }
            query = cache.database.getCollectionItemDataQueries().selectPrev(collectionSid, itemId)
        }
        // Both branches run their chosen query only here; executeAsOneOrNull returns null when no
        // row matches and throws if more than one row comes back.
        val prevItem = query.executeAsOneOrNull()
        transaction.getLogger().d {
            "getPrevCollectionItemData: $collectionSid ${itemId?.id} return: ${prevItem?.itemId?.id}"
        }
        return prevItem
    }
}
