/*
 * Holds one persisted map item: its map sid and key, timestamps, revision, last event id and JSON
 * payload. It also carries flags that mark the item as the left or right bound of a cached range,
 * or as removed. MapItemDataQueries returns and upserts values of this type.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.ColumnAdapter
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

data class MapItemCacheData(
    val mapSid: String,
    val key: String,
    val dateCreated: Instant,
    val dateUpdated: Instant,
    val dateExpires: Instant?,
    val revision: String,
    val lastEventId: Long,
    val itemData: JsonObject,
    val isLeftBound: Boolean,
    val isRightBound: Boolean,
    val isRemoved: Boolean
) {
    /**
     * Adds itemDataAdapter, which converts the JsonObject payload to and from a String column, to
     * the three Instant-to-Long adapters.
     */
    class Adapter(
        val dateCreatedAdapter: ColumnAdapter<Instant, Long>,
        val dateUpdatedAdapter: ColumnAdapter<Instant, Long>,
        val dateExpiresAdapter: ColumnAdapter<Instant, Long>,
        val itemDataAdapter: ColumnAdapter<JsonObject, String>
    )

    /**
     * Uses the same margin-trimmed layout as MapCacheMetadata and prints the whole itemData JSON.
     */
    override fun toString(): String {
        return """
  |MapItemCacheData [
  |  mapSid: $mapSid
  |  key: $key
  |  dateCreated: $dateCreated
  |  dateUpdated: $dateUpdated
  |  dateExpires: $dateExpires
  |  revision: $revision
  |  lastEventId: $lastEventId
  |  itemData: $itemData
  |  isLeftBound: $isLeftBound
  |  isRightBound: $isRightBound
  |  isRemoved: $isRemoved
  |]
  """.trimMargin()
    }
}
