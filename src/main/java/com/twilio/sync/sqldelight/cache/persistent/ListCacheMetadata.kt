/*
 * Holds one cached list's metadata as an immutable value: its sid, optional unique name,
 * timestamps, revision, event id, and optional emptiness and index-bound fields. Its nested
 * Adapter supplies column converters for the three timestamp fields.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.ColumnAdapter
import kotlinx.datetime.Instant

data class ListCacheMetadata (
  val sid: String,
  val uniqueName: String?,
  val dateCreated: Instant,
  val dateUpdated: Instant,
  val dateExpires: Instant?,
  val revision: String,
  val lastEventId: Long,
  val isEmpty: Boolean?,
  val beginIndex: Long?,
  val endIndex: Long?
) {
    /**
     * Each ColumnAdapter converts an Instant to and from a Long column, and the nullable
     * dateExpires uses the same Instant-to-Long type.
     */
    class Adapter(
  public val dateCreatedAdapter: ColumnAdapter<Instant, Long>,
  public val dateUpdatedAdapter: ColumnAdapter<Instant, Long>,
  public val dateExpiresAdapter: ColumnAdapter<Instant, Long>
)

    /**
     * trimMargin removes everything up to and including each leading '|', so each field prints on
     * its own line, and null values print as the text null.
     */
    public override fun toString(): String = """
  |ListCacheMetadata [
  |  sid: $sid
  |  uniqueName: $uniqueName
  |  dateCreated: $dateCreated
  |  dateUpdated: $dateUpdated
  |  dateExpires: $dateExpires
  |  revision: $revision
  |  lastEventId: $lastEventId
  |  isEmpty: $isEmpty
  |  beginIndex: $beginIndex
  |  endIndex: $endIndex
  |]
  """.trimMargin()
}
