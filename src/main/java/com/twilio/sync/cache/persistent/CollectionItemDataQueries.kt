/*
 * Presents the separate list-item and map-item tables as one, keyed by CollectionItemId. An Index
 * id goes to the list table with its numeric index, and a Key id goes to the map table with its
 * string key. Rows read back are turned into CollectionItemData by listItemData and mapItemData,
 * which rebuild the matching id type. Callers such as SyncCache.putInternal and the cache actions
 * therefore never branch on the collection type for item reads and writes.
 */
package com.twilio.sync.cache.persistent

import com.squareup.sqldelight.Query
import com.twilio.sync.sqldelight.cache.persistent.ListItemCacheData
import com.twilio.sync.sqldelight.cache.persistent.MapItemCacheData
import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.CollectionType
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

/**
 * The extension form and the plain function below build the same wrapper; callers pick whichever
 * reads better.
 */
internal fun SyncDatabase.getCollectionItemDataQueries() = CollectionItemDataQueries(this)

/**
 * An extension function compiles to a static method with the receiver as its first parameter,
 * which would clash on the JVM with this one; the distinct JVM name avoids that.
 */
@JvmName("collectionItemDataQueriesOf")
internal fun getCollectionItemDataQueries(database: SyncDatabase) = CollectionItemDataQueries(database)

/** The list and map item tables seen as one: calls go to the table the item id belongs to. */
internal class CollectionItemDataQueries(private val database: SyncDatabase) {
    // These are getters, not stored fields, so each access reads the queries object from database
    // again.
    private val lists get() = database.listItemDataQueries
    private val maps get() = database.mapItemDataQueries

    // Returns a Query, not a row, so callers choose how to execute it, such as executeAsOneOrNull.
    fun selectOne(collectionSid: String, itemId: CollectionItemId): Query<CollectionItemData> = when (itemId) {
        is CollectionItemId.Index -> lists.selectOne(collectionSid, itemId.id, ::listItemData)
        is CollectionItemId.Key -> maps.selectOne(collectionSid, itemId.id, ::mapItemData)
    }

    // Only the raw value of the id, the index or the key, is passed to the table query that picks
    // the following row.
    fun selectNext(collectionSid: String, itemId: CollectionItemId): Query<CollectionItemData> = when (itemId) {
        is CollectionItemId.Index -> lists.selectNext(collectionSid, itemId.id, ::listItemData)
        is CollectionItemId.Key -> maps.selectNext(collectionSid, itemId.id, ::mapItemData)
    }

    fun selectPrev(collectionSid: String, itemId: CollectionItemId): Query<CollectionItemData> = when (itemId) {
        is CollectionItemId.Index -> lists.selectPrev(collectionSid, itemId.id, ::listItemData)
        is CollectionItemId.Key -> maps.selectPrev(collectionSid, itemId.id, ::mapItemData)
    }

    // The column order matches the parameters of listItemData and mapItemData, so a stored item
    // reads back with the same field values.
    fun upsert(item: CollectionItemData) = with(item) {
        when (itemId) {
            is CollectionItemId.Index -> lists.upsert(
                ListItemCacheData(
                    collectionSid, itemId.id, dateCreated, dateUpdated, dateExpires, revision, lastEventId, data,
                    isLeftBound, isRightBound, isDeleted
                )
            )
            is CollectionItemId.Key -> maps.upsert(
                MapItemCacheData(
                    collectionSid, itemId.id, dateCreated, dateUpdated, dateExpires, revision, lastEventId, data,
                    isLeftBound, isRightBound, isDeleted
                )
            )
        }
    }

    // Takes a CollectionType because there is no item id to route on when deleting a whole
    // collection.
    fun deleteAllByCollectionSid(type: CollectionType, collectionSid: String) = when (type) {
        CollectionType.List -> lists.deleteAllByListSid(collectionSid)
        CollectionType.Map -> maps.deleteAllByMapSid(collectionSid)
    }
}

/**
 * Row mapper for list items: it passes the columns straight through, wraps itemIndex in an Index
 * id, and makes isRemoved the item's deleted flag.
 */
private fun listItemData(
    listSid: String,
    itemIndex: Long,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    itemData: JsonObject,
    isLeftBound: Boolean,
    isRightBound: Boolean,
    isRemoved: Boolean,
) = CollectionItemData(
    listSid, CollectionItemId.Index(itemIndex), dateCreated, dateUpdated, dateExpires, revision, lastEventId, itemData,
    isLeftBound, isRightBound, isRemoved
)

/**
 * Row mapper for map items: same as for lists, except the key is wrapped in a Key id.
 */
private fun mapItemData(
    mapSid: String,
    key: String,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    itemData: JsonObject,
    isLeftBound: Boolean,
    isRightBound: Boolean,
    isRemoved: Boolean,
) = CollectionItemData(
    mapSid, CollectionItemId.Key(key), dateCreated, dateUpdated, dateExpires, revision, lastEventId, itemData,
    isLeftBound, isRightBound, isRemoved
)
