/*
 * Reads column 0 of a count row as a Long, and throws if that column is NULL.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlCursor

internal object DocumentMetadataQueriesImplSelectCountClosure : (SqlCursor) -> Long {
  override fun invoke(cursor: SqlCursor): Long = cursor.getLong(0)!!
}
