/*
 * Turns one row from a document metadata cursor into a caller-chosen type. Columns are read by
 * position, the date and JSON columns are decoded through the database's adapters, and the results
 * are handed to the mapper.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlCursor
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

internal class DocumentMetadataQueriesImplSelectByUniqueNameClosure<out T : Any>(
  private val mapper: (
    sid: String,
    unique_name: String?,
    date_created: Instant,
    date_updated: Instant,
    date_expires: Instant?,
    revision: String,
    last_event_id: Long,
    document_data: JsonObject
  ) -> T,
  private val queries: DocumentMetadataQueriesImpl
) : (SqlCursor) -> T {
  /**
   * Columns 0, 2, 3, 5, 6 and 7 are forced non-null with !!, so a NULL there throws
   * NullPointerException. Columns 1 (unique_name) and 4 (date_expires) may be null, and a null
   * column 4 skips the decoder and passes null.
   */
  override fun invoke(cursor: SqlCursor): T = mapper(
    cursor.getString(0)!!,
    cursor.getString(1),
    queries.database.documentCacheMetadataAdapter.dateCreatedAdapter.decode(cursor.getLong(2)!!),
    queries.database.documentCacheMetadataAdapter.dateUpdatedAdapter.decode(cursor.getLong(3)!!),
    cursor.getLong(4)?.let { queries.database.documentCacheMetadataAdapter.dateExpiresAdapter.decode(it) },
    cursor.getString(5)!!,
    cursor.getLong(6)!!,
    queries.database.documentCacheMetadataAdapter.documentDataAdapter.decode(cursor.getString(7)!!)
  )
}
