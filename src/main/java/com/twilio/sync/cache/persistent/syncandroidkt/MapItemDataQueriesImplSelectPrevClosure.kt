/*
 * Builds one value of type T from the current cursor row. It reads eleven columns by index,
 * decodes the created, updated and expiry times and the item JSON with the adapters from
 * queries.database, and passes them to mapper. The read order is the same as the one the upsert
 * closure writes.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlCursor
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

internal class MapItemDataQueriesImplSelectPrevClosure<out T : Any>(
  private val mapper: (
    mapSid: String,
    key: String,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    itemData: JsonObject,
    isLeftBound: Boolean,
    isRightBound: Boolean,
    isRemoved: Boolean
  ) -> T,
  private val queries: MapItemDataQueriesImpl
) : (SqlCursor) -> T {
  override fun invoke(cursor: SqlCursor): T {
    // Every column except index 4 is asserted non-null, so a NULL in any of them throws. Each flag
    // is true only when its stored integer is exactly 1.
    return mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      queries.database.mapItemCacheDataAdapter.dateCreatedAdapter.decode(cursor.getLong(2)!!),
      queries.database.mapItemCacheDataAdapter.dateUpdatedAdapter.decode(cursor.getLong(3)!!),
      cursor.getLong(4)?.let {
        // Column 4 may be NULL, and then dateExpires stays null instead of being decoded.
        queries.database.mapItemCacheDataAdapter.dateExpiresAdapter.decode(it)
      },
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      queries.database.mapItemCacheDataAdapter.itemDataAdapter.decode(cursor.getString(7)!!),
      cursor.getLong(8)!! == 1L,
      cursor.getLong(9)!! == 1L,
      cursor.getLong(10)!! == 1L
    )
  }
}
