/*
 * Holds one cached document row, plus the column adapters that turn its Instant and JsonObject
 * fields into stored Long and String values.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.ColumnAdapter
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

data class DocumentCacheMetadata(
  val sid: String,
  val uniqueName: String?,
  val dateCreated: Instant,
  val dateUpdated: Instant,
  val dateExpires: Instant?,
  val revision: String,
  val lastEventId: Long,
  val documentData: JsonObject
) {

  /**
   * trimMargin strips the indentation up to each bar, so each field prints flush left on its own
   * line.
   */
  override fun toString(): String = """
  |DocumentCacheMetadata [
  |  sid: $sid
  |  uniqueName: $uniqueName
  |  dateCreated: $dateCreated
  |  dateUpdated: $dateUpdated
  |  dateExpires: $dateExpires
  |  revision: $revision
  |  lastEventId: $lastEventId
  |  documentData: $documentData
  |]
  """.trimMargin()

  /**
   * Groups one converter for each of the three Instant columns and one for the JSON column.
   */
  class Adapter(
    val dateCreatedAdapter: ColumnAdapter<Instant, Long>,
    val dateUpdatedAdapter: ColumnAdapter<Instant, Long>,
    val dateExpiresAdapter: ColumnAdapter<Instant, Long>,
    val documentDataAdapter: ColumnAdapter<JsonObject, String>
  )
}
