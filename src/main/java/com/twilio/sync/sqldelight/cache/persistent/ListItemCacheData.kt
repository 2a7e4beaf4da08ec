/*
 * Holds one cached list item as an immutable value, keyed by list sid and item index. It carries
 * timestamps, revision, event id, a JSON payload and three flags. Its nested Adapter supplies
 * converters for the timestamp columns and for the payload, which is stored as text.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.ColumnAdapter
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

data class ListItemCacheData (
  val listSid: String,
  val itemIndex: Long,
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
     * Unlike the metadata adapter, this one also has itemDataAdapter, which converts the
     * JsonObject payload to and from a String column.
     */
    class Adapter(
  public val dateCreatedAdapter: ColumnAdapter<Instant, Long>,
  public val dateUpdatedAdapter: ColumnAdapter<Instant, Long>,
  public val dateExpiresAdapter: ColumnAdapter<Instant, Long>,
  public val itemDataAdapter: ColumnAdapter<JsonObject, String>
)

    public override fun toString(): String = """
  |ListItemCacheData [
  |  listSid: $listSid
  |  itemIndex: $itemIndex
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
