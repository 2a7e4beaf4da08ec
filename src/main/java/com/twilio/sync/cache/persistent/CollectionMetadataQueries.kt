/*
 * Wraps the separate list and map metadata tables behind one set of calls and converts between the
 * shared CollectionMetadata and each table's own row type. Most methods take a CollectionType and
 * forward to the matching generated query with the same arguments. The bound-id methods instead
 * choose the table from the CollectionItemId subclass: Index goes to the list table and Key goes
 * to the map table. Reads come back through the private listMetadata and mapMetadata mappers,
 * which put the type back and wrap the stored bounds. The class keeps no state of its own beyond
 * the database it reads from.
 */
package com.twilio.sync.cache.persistent

import com.squareup.sqldelight.Query
import com.twilio.sync.sqldelight.cache.persistent.ListCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.MapCacheMetadata
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.CollectionMetadata
import com.twilio.sync.utils.CollectionType
import kotlinx.datetime.Instant

/**
 * Each call builds a new wrapper, which only holds the database.
 */
internal fun SyncDatabase.getCollectionMetadataQueries() = CollectionMetadataQueries(this)

/**
 * On the JVM the extension above compiles to the same name and parameter list as this function, so
 * this one needs a different JVM name to avoid a signature clash.
 */
@JvmName("collectionMetadataQueriesOf")
internal fun getCollectionMetadataQueries(database: SyncDatabase) = CollectionMetadataQueries(database)

/** The list and map metadata tables seen as one: calls go to the table of the collection type. */
internal class CollectionMetadataQueries(private val database: SyncDatabase) {
    // These are getters, so the query objects are read from the database on every access rather
    // than cached here.
    private val lists get() = database.listMetadataQueries
    private val maps get() = database.mapMetadataQueries

    // This only builds the query; the caller runs it and reads the single count.
    fun selectCount(type: CollectionType): Query<Long> = when (type) {
        CollectionType.List -> lists.selectCount()
        CollectionType.Map -> maps.selectCount()
    }

    // List rows go through listMetadata and map rows through mapMetadata, so the result always
    // carries the requested type and its bounds wrapped as Index or Key.
    fun selectBySid(type: CollectionType, sid: String): Query<CollectionMetadata> = when (type) {
        CollectionType.List -> lists.selectBySid(sid, ::listMetadata)
        CollectionType.Map -> maps.selectBySid(sid, ::mapMetadata)
    }

    // The same mappers are used as in selectBySid, so a null unique name in the row stays null in
    // the result.
    fun selectByUniqueName(type: CollectionType, uniqueName: String): Query<CollectionMetadata> = when (type) {
        CollectionType.List -> lists.selectByUniqueName(uniqueName, ::listMetadata)
        CollectionType.Map -> maps.selectByUniqueName(uniqueName, ::mapMetadata)
    }

    // The one string goes unchanged to a single generated query; matching it against sid or unique
    // name is left to that query.
    fun selectBySidOrUniqueName(type: CollectionType, sidOrUniqueName: String): Query<CollectionMetadata> =
        when (type) {
            CollectionType.List -> lists.selectBySidOrUniqueName(sidOrUniqueName, ::listMetadata)
            CollectionType.Map -> maps.selectBySidOrUniqueName(sidOrUniqueName, ::mapMetadata)
        }

    // The metadata's own collectionType picks the table, and its beginId and endId must be of the
    // matching subclass. For example, a list with beginId Index(0) and endId Index(9) is stored
    // with indexes 0 and 9, and null bounds are stored as null. A Key bound on list metadata makes
    // the cast throw ClassCastException before anything is written.
    fun upsert(metadata: CollectionMetadata) = with(metadata) {
        when (collectionType) {
            CollectionType.List -> lists.upsert(
                ListCacheMetadata(
                    sid, uniqueName, dateCreated, dateUpdated, dateExpires, revision, lastEventId, isEmpty,
                    (beginId as CollectionItemId.Index?)?.id, (endId as CollectionItemId.Index?)?.id
                )
            )
            CollectionType.Map -> maps.upsert(
                MapCacheMetadata(
                    sid, uniqueName, dateCreated, dateUpdated, dateExpires, revision, lastEventId, isEmpty,
                    (beginId as CollectionItemId.Key?)?.id, (endId as CollectionItemId.Key?)?.id
                )
            )
        }
    }

    // The new value comes before the sid here, which is the order the generated queries expect; a
    // null isEmpty is passed through as null.
    fun updateIsEmpty(type: CollectionType, sid: String, isEmpty: Boolean?) = when (type) {
        CollectionType.List -> lists.updateIsEmpty(isEmpty, sid)
        CollectionType.Map -> maps.updateIsEmpty(isEmpty, sid)
    }

    // No type argument is needed here: an Index always updates the list table and a Key always
    // updates the map table.
    fun updateBeginId(sid: String, beginId: CollectionItemId) = when (beginId) {
        is CollectionItemId.Index -> lists.updateBeginIndex(beginId.id, sid)
        is CollectionItemId.Key -> maps.updateBeginKey(beginId.id, sid)
    }

    // This uses the same dispatch on the id subclass as updateBeginId.
    fun updateEndId(sid: String, endId: CollectionItemId) = when (endId) {
        is CollectionItemId.Index -> lists.updateEndIndex(endId.id, sid)
        is CollectionItemId.Key -> maps.updateEndKey(endId.id, sid)
    }

    // No comparison happens here; the event id and sid are forwarded to the query named for the
    // condition.
    fun updateLastEventIdIfNewer(type: CollectionType, sid: String, lastEventId: Long) = when (type) {
        CollectionType.List -> lists.updateLastEventIdIfNewer(lastEventId, sid)
        CollectionType.Map -> maps.updateLastEventIdIfNewer(lastEventId, sid)
    }

    // As with the event id, the date is forwarded without a comparison in this method.
    fun updateDateUpdatedIfLater(type: CollectionType, sid: String, dateUpdated: Instant) = when (type) {
        CollectionType.List -> lists.updateDateUpdatedIfLater(dateUpdated, sid)
        CollectionType.Map -> maps.updateDateUpdatedIfLater(dateUpdated, sid)
    }

    /** A new item before the first known item or after the last one: the first / last item is unknown again. */
    fun resetBoundIdsOutside(sid: String, itemId: CollectionItemId) = when (itemId) {
        is CollectionItemId.Index -> {
            // Both resets are always issued for the same index, and each query decides on its own
            // whether its bound changes.
            lists.resetBeginIndexIfGreater(sid, itemId.id)
            lists.resetEndIndexIfLess(sid, itemId.id)
        }
        is CollectionItemId.Key -> {
            // The map version follows the list branch, with a string key in place of the index.
            maps.resetBeginKeyIfGreater(sid, itemId.id)
            maps.resetEndKeyIfLess(sid, itemId.id)
        }
    }

    /** The first / last item removed: the first / last item is unknown again. */
    fun resetBoundIdsEqual(sid: String, itemId: CollectionItemId) = when (itemId) {
        is CollectionItemId.Index -> {
            // Both equality resets are issued for the same id, so if both bounds equal that id,
            // both are reset.
            lists.resetBeginIndexIfEquals(sid, itemId.id)
            lists.resetEndIndexIfEquals(sid, itemId.id)
        }
        is CollectionItemId.Key -> {
            maps.resetBeginKeyIfEquals(sid, itemId.id)
            maps.resetEndKeyIfEquals(sid, itemId.id)
        }
    }

    // This deletes only the metadata row of the chosen table for this sid.
    fun deleteBySid(type: CollectionType, sid: String) = when (type) {
        CollectionType.List -> lists.deleteBySid(sid)
        CollectionType.Map -> maps.deleteBySid(sid)
    }

    // The limit is forwarded as is; which rows the cleanup removes is decided by the generated
    // query.
    fun cleanupWithLimit(type: CollectionType, limit: Long) = when (type) {
        CollectionType.List -> lists.cleanupWithLimit(limit)
        CollectionType.Map -> maps.cleanupWithLimit(limit)
    }
}

/**
 * This is passed as a function reference to the generated selects, so its parameter order and
 * types must match the column order of the list metadata rows. Null indexes stay null, and present
 * indexes are wrapped as Index.
 */
private fun listMetadata(
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginIndex: Long?,
    endIndex: Long?,
) = CollectionMetadata(
    CollectionType.List, sid, uniqueName, dateCreated, dateUpdated, dateExpires, revision, lastEventId, isEmpty,
    beginIndex?.let { CollectionItemId.Index(it) }, endIndex?.let { CollectionItemId.Index(it) }
)

/**
 * This is the map counterpart of listMetadata: columns are matched by position, and non-null keys
 * are wrapped as Key.
 */
private fun mapMetadata(
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginKey: String?,
    endKey: String?,
) = CollectionMetadata(
    CollectionType.Map, sid, uniqueName, dateCreated, dateUpdated, dateExpires, revision, lastEventId, isEmpty,
    beginKey?.let { CollectionItemId.Key(it) }, endKey?.let { CollectionItemId.Key(it) }
)
