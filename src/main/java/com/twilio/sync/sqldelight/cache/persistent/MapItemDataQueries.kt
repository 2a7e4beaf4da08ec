/*
 * Declares the item-level map cache queries: a point lookup by mapSid and key, stepping to a
 * neighbouring item, upserting a whole row, and deleting every item of one map. Each select has
 * two overloads: one passes raw column values to a caller-supplied mapper, and the other yields
 * MapItemCacheData. Extending Transacter lets callers group several of these calls in one
 * transaction.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

interface MapItemDataQueries : Transacter {
    /**
     * The mapper receives the columns in MapItemCacheData's constructor order and with the same
     * types, so the constructor itself fits as the mapper.
     */
    fun <T : Any> selectOne(mapSid: String, key: String, mapper: (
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
        isRemoved: Boolean
    ) -> T): Query<T>

    fun selectOne(mapSid: String, key: String): Query<MapItemCacheData>

    /**
     * Uses the same mapper shape as selectOne; key is the position to step from, not the key of
     * the returned item.
     */
    fun <T : Any> selectNext(mapSid: String, key: String, mapper: (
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
        isRemoved: Boolean
    ) -> T): Query<T>

    fun selectNext(mapSid: String, key: String): Query<MapItemCacheData>

    fun <T : Any> selectPrev(mapSid: String, key: String, mapper: (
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
        isRemoved: Boolean
    ) -> T): Query<T>

    fun selectPrev(mapSid: String, key: String): Query<MapItemCacheData>

    /**
     * Takes a whole row, including its bound and removed flags, so changing any single field means
     * passing a complete MapItemCacheData.
     */
    fun upsert(mapItemCacheData: MapItemCacheData)

    /**
     * Clears the items of one map; MapMetadataQueries.deleteBySid removes that map's metadata row.
     */
    fun deleteAllByMapSid(mapSid: String)
}
