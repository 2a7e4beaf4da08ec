/*
 * Maps a list item cache row to a caller-chosen type, reading eleven columns by index and decoding
 * stored dates and JSON through the adapters on the queries object's database.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlCursor

internal class ListItemDataQueriesImplSelectPrevClosure<T : Any>(
  private val mapper: (
    listSid_: kotlin.String,
    itemIndex_: kotlin.Long,
    dateCreated: kotlinx.datetime.Instant,
    dateUpdated: kotlinx.datetime.Instant,
    dateExpires: kotlinx.datetime.Instant?,
    revision: kotlin.String,
    lastEventId: kotlin.Long,
    itemData: kotlinx.serialization.json.JsonObject,
    isLeftBound: kotlin.Boolean,
    isRightBound: kotlin.Boolean,
    isRemoved: kotlin.Boolean
  ) -> T,
  private val queries: ListItemDataQueriesImpl
) : Function1<SqlCursor, T> {
  /**
   * Column i lines up with upsert parameter i+1; dateExpires at column 4 is the only nullable one
   * and stays null undecoded, other nulls throw at !!, and flags compare to 1L so any other number
   * reads false.
   */
  override fun invoke(cursor: SqlCursor): T = mapper(
    cursor.getString(0)!!,
    cursor.getLong(1)!!,
    queries.database.listItemCacheDataAdapter.dateCreatedAdapter.decode(cursor.getLong(2)!!),
    queries.database.listItemCacheDataAdapter.dateUpdatedAdapter.decode(cursor.getLong(3)!!),
    cursor.getLong(4)?.let { queries.database.listItemCacheDataAdapter.dateExpiresAdapter.decode(it) },
    cursor.getString(5)!!,
    cursor.getLong(6)!!,
    queries.database.listItemCacheDataAdapter.itemDataAdapter.decode(cursor.getString(7)!!),
    cursor.getLong(8)!! == 1L,
    cursor.getLong(9)!! == 1L,
    cursor.getLong(10)!! == 1L
  )
}
