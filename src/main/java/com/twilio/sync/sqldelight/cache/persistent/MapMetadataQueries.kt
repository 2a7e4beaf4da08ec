/*
 * Declares the metadata-level map cache queries: lookups by sid, by unique name or by either, a
 * full upsert, and single-column writes keyed by sid, several of them named as conditional.
 * selectCount and cleanupWithLimit work across all rows rather than on one sid. Extending
 * Transacter lets callers combine a lookup and a write in one transaction.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import kotlinx.datetime.Instant

interface MapMetadataQueries : Transacter {
    fun selectCount(): Query<Long>

    fun <T : Any> selectBySid(sid: String, mapper: (
        sid: String,
        uniqueName: String?,
        dateCreated: Instant,
        dateUpdated: Instant,
        dateExpires: Instant?,
        revision: String,
        lastEventId: Long,
        isEmpty: Boolean?,
        beginKey: String?,
        endKey: String?
    ) -> T): Query<T>

    fun selectBySid(sid: String): Query<MapCacheMetadata>

    fun <T : Any> selectByUniqueName(uniqueName: String?, mapper: (
        sid: String,
        uniqueName: String?,
        dateCreated: Instant,
        dateUpdated: Instant,
        dateExpires: Instant?,
        revision: String,
        lastEventId: Long,
        isEmpty: Boolean?,
        beginKey: String?,
        endKey: String?
    ) -> T): Query<T>

    fun selectByUniqueName(uniqueName: String?): Query<MapCacheMetadata>

    /**
     * One string is matched against either identifier, so a caller holding only a sid or only a
     * unique name uses the same call.
     */
    fun <T : Any> selectBySidOrUniqueName(sidOrUniqueName: String, mapper: (
        sid: String,
        uniqueName: String?,
        dateCreated: Instant,
        dateUpdated: Instant,
        dateExpires: Instant?,
        revision: String,
        lastEventId: Long,
        isEmpty: Boolean?,
        beginKey: String?,
        endKey: String?
    ) -> T): Query<T>

    fun selectBySidOrUniqueName(sidOrUniqueName: String): Query<MapCacheMetadata>

    fun upsert(mapCacheMetadata: MapCacheMetadata)

    /**
     * Each reset takes the sid first and then a nullable itemKey, which is the opposite order from
     * the update methods below.
     */
    fun resetBeginKeyIfGreater(sid: String, itemKey: String?)

    fun resetEndKeyIfLess(sid: String, itemKey: String?)

    fun resetBeginKeyIfEquals(sid: String, itemKey: String?)

    fun resetEndKeyIfEquals(sid: String, itemKey: String?)

    /**
     * Here the new value comes first and the sid last; the different types keep this call safe
     * from swapped arguments.
     */
    fun updateLastEventIdIfNewer(lastEventId: Long, sid: String)

    fun updateDateUpdatedIfLater(dateUpdated: Instant, sid: String)

    /**
     * isEmpty accepts null to match the nullable field, so the flag can be set back to null.
     */
    fun updateIsEmpty(isEmpty: Boolean?, sid: String)

    /**
     * beginKey and sid are both strings, so a positional call with swapped arguments still
     * compiles; named arguments prevent that, and the same holds for updateEndKey.
     */
    fun updateBeginKey(beginKey: String?, sid: String)

    fun updateEndKey(endKey: String?, sid: String)

    /**
     * Removes the metadata row for sid; that map's items are cleared through
     * MapItemDataQueries.deleteAllByMapSid.
     */
    fun deleteBySid(sid: String)

    fun cleanupWithLimit(limit: Long)
}
