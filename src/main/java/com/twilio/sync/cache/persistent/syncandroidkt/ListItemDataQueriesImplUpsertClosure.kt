/*
 * Writes one ListItemCacheData into the eleven parameters of a prepared statement, encoding values
 * so the row-reading closures can decode them back from the same positions.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement
import com.twilio.sync.sqldelight.cache.persistent.ListItemCacheData

internal class ListItemDataQueriesImplUpsertClosure(
  private val listItemCacheData: ListItemCacheData,
  private val queries: ListItemDataQueriesImpl
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(execute: SqlPreparedStatement) {
    execute.bindString(1, listItemCacheData.listSid)
    execute.bindLong(2, listItemCacheData.itemIndex)
    execute.bindLong(3,
        queries.database.listItemCacheDataAdapter.dateCreatedAdapter.encode(listItemCacheData.dateCreated))
    execute.bindLong(4,
        queries.database.listItemCacheDataAdapter.dateUpdatedAdapter.encode(listItemCacheData.dateUpdated))
    // A missing expiry binds SQL NULL instead of going through the adapter, matching the read
    // side's null check on column 4.
    execute.bindLong(5, listItemCacheData.dateExpires?.let {
        queries.database.listItemCacheDataAdapter.dateExpiresAdapter.encode(it) })
    execute.bindString(6, listItemCacheData.revision)
    execute.bindLong(7, listItemCacheData.lastEventId)
    execute.bindString(8, queries.database.listItemCacheDataAdapter.itemDataAdapter.encode(listItemCacheData.itemData))
    // Flags are stored as 1 or 0; reading back compares to 1L, so true round-trips as true.
    execute.bindLong(9, if (listItemCacheData.isLeftBound) 1L else 0L)
    execute.bindLong(10, if (listItemCacheData.isRightBound) 1L else 0L)
    execute.bindLong(11, if (listItemCacheData.isRemoved) 1L else 0L)
  }
}
