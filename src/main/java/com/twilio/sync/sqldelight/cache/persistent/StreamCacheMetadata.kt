/*
 * Row model for cached stream metadata: a sid, an optional unique name and an optional expiry
 * instant.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.ColumnAdapter
import kotlinx.datetime.Instant

data class StreamCacheMetadata(
  val sid: String,
  val uniqueName: String?,
  val dateExpires: Instant?
) {

  override fun toString(): String {
    return """
  |StreamCacheMetadata [
  |  sid: $sid
  |  uniqueName: $uniqueName
  |  dateExpires: $dateExpires
  |]
  """.trimMargin()
  }

  /**
   * Supplies the adapter that converts dateExpires between an Instant and its stored Long column.
   */
  class Adapter(
    val dateExpiresAdapter: ColumnAdapter<Instant, Long>
  )
}
