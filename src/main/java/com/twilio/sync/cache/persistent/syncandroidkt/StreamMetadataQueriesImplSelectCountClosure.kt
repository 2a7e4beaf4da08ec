/*
 * Reads column 0 of the current cursor row as a Long, throwing if that column is null.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlCursor

internal object StreamMetadataQueriesImplSelectCountClosure : Function1<SqlCursor, Long> {
  override fun invoke(cursor: SqlCursor): Long {
    return cursor.getLong(0)!!
  }
}
