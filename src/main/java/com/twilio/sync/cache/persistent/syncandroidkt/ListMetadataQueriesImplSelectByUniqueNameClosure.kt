/*
 * Maps one list cache metadata row to a caller-chosen T by reading ten columns by position,
 * decoding timestamps through the database's adapters and passing all values to the mapper in
 * column order.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlCursor
import kotlinx.datetime.Instant

internal class ListMetadataQueriesImplSelectByUniqueNameClosure<T : Any>(
  private val mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginIndex: Long?,
    endIndex: Long?
  ) -> T,
  private val queries: ListMetadataQueriesImpl
) : Function1<SqlCursor, T> {
  /**
   * The indexes must match the query's column order, and a null in column 0, 2, 3, 5 or 6 throws
   * through !!.
   */
  public override fun invoke(cursor: SqlCursor): T = mapper(
    cursor.getString(0)!!,
    cursor.getString(1),
    queries.database.listCacheMetadataAdapter.dateCreatedAdapter.decode(cursor.getLong(2)!!),
    queries.database.listCacheMetadataAdapter.dateUpdatedAdapter.decode(cursor.getLong(3)!!),
    cursor.getLong(4)?.run { queries.database.listCacheMetadataAdapter.dateExpiresAdapter.decode(this) },
    cursor.getString(5)!!,
    cursor.getLong(6)!!,
    // isEmpty is stored as 1/0
    cursor.getLong(7)?.run { this == 1L },
    cursor.getLong(8),
    cursor.getLong(9)
  )
}
