/*
 * Holds one persisted map-metadata row: identity, timestamps, revision, last event id, the cached
 * key range and an emptiness flag. MapMetadataQueries returns and upserts values of this type.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.ColumnAdapter
import kotlinx.datetime.Instant

data class MapCacheMetadata(
    val sid: String,
    val uniqueName: String?,
    val dateCreated: Instant,
    val dateUpdated: Instant,
    val dateExpires: Instant?,
    val revision: String,
    val lastEventId: Long,
    val isEmpty: Boolean?,
    val beginKey: String?,
    val endKey: String?
) {
    /**
     * Bundles one ColumnAdapter for each Instant column, converting that value to and from a Long
     * stored value.
     */
    class Adapter(
        val dateCreatedAdapter: ColumnAdapter<Instant, Long>,
        val dateUpdatedAdapter: ColumnAdapter<Instant, Long>,
        val dateExpiresAdapter: ColumnAdapter<Instant, Long>
    )

    /**
     * Puts each field on its own indented line; trimMargin strips up to and including each leading
     * '|', so the output starts with 'MapCacheMetadata ['.
     */
    override fun toString(): String {
        return """
  |MapCacheMetadata [
  |  sid: $sid
  |  uniqueName: $uniqueName
  |  dateCreated: $dateCreated
  |  dateUpdated: $dateUpdated
  |  dateExpires: $dateExpires
  |  revision: $revision
  |  lastEventId: $lastEventId
  |  isEmpty: $isEmpty
  |  beginKey: $beginKey
  |  endKey: $endKey
  |]
  """.trimMargin()
    }
}
