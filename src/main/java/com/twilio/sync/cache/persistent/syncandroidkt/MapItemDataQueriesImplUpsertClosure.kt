/*
 * Writes one MapItemCacheData into the eleven parameters of a prepared statement. Timestamps and
 * itemData are encoded through the same adapters the select closures decode with, so a stored row
 * reads back as equal values. The parameter order mirrors the column order those closures read.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement
import com.twilio.sync.sqldelight.cache.persistent.MapItemCacheData

internal class MapItemDataQueriesImplUpsertClosure(
  private val mapItemCacheData: MapItemCacheData,
  private val queries: MapItemDataQueriesImpl
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement) {
    with(statement) {
      // Statement parameters count from 1, while cursor columns count from 0. So parameter n here
      // is read back as column n-1 in the select closures.
      bindString(1, mapItemCacheData.mapSid)
      bindString(2, mapItemCacheData.key)
      bindLong(
        3,
        queries.database.mapItemCacheDataAdapter.dateCreatedAdapter.encode(mapItemCacheData.dateCreated)
      )
      bindLong(
        4,
        queries.database.mapItemCacheDataAdapter.dateUpdatedAdapter.encode(mapItemCacheData.dateUpdated)
      )
      // A null expiry binds SQL NULL, which the select closures turn back into null.
      bindLong(
        5,
        mapItemCacheData.dateExpires?.let {
          queries.database.mapItemCacheDataAdapter.dateExpiresAdapter.encode(it)
        }
      )
      bindString(6, mapItemCacheData.revision)
      bindLong(7, mapItemCacheData.lastEventId)
      // itemData is stored as the text the adapter encodes, and the selects read it back from
      // column 7 with the same adapter.
      bindString(
        8,
        queries.database.mapItemCacheDataAdapter.itemDataAdapter.encode(mapItemCacheData.itemData)
      )
      // Booleans are stored as 1/0 integers
      bindLong(9, if (mapItemCacheData.isLeftBound) 1L else 0L)
      // Writing only 1 or 0 keeps these flags readable by the select closures, which compare
      // against 1.
      bindLong(10, if (mapItemCacheData.isRightBound) 1L else 0L)
      bindLong(11, if (mapItemCacheData.isRemoved) 1L else 0L)
    }
  }
}
