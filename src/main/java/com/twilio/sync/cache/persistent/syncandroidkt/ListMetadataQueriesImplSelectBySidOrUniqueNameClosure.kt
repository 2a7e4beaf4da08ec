/*
 * Reads one list metadata cursor row into T, using the same ten-column layout and adapter decoding
 * as ListMetadataQueriesImplSelectBySidClosure.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlCursor
import kotlinx.datetime.Instant

internal class ListMetadataQueriesImplSelectBySidOrUniqueNameClosure<T : Any>(
  private val mapper: (String, String?, Instant, Instant, Instant?, String, Long, Boolean?, Long?, Long?) -> T,
  private val queries: ListMetadataQueriesImpl
) : (SqlCursor) -> T {
    /**
     * Example: a NULL expiry column gives a null dateExpires without calling the adapter, a flag
     * of 0 gives false and NULL stays null, while a NULL sid or revision throws.
     */
    override operator fun invoke(cursor: SqlCursor): T = mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      queries.database.listCacheMetadataAdapter.dateCreatedAdapter.decode(cursor.getLong(2)!!),
      queries.database.listCacheMetadataAdapter.dateUpdatedAdapter.decode(cursor.getLong(3)!!),
	  cursor.getLong(4)?.let { queries.database.listCacheMetadataAdapter.dateExpiresAdapter.decode(it) },
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      // Booleans are stored as integers, 1 meaning true
      cursor.getLong(7)?.let { it == 1L },
      cursor.getLong(8),
      cursor.getLong(9)
    )
  }
