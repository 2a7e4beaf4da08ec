/*
 * Reads column 0 of a count row as a Long; a NULL there throws NullPointerException.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlCursor

internal object MapMetadataQueriesImplSelectCountClosure : Function1<SqlCursor, Long> {
  override fun invoke(cursor: SqlCursor): Long = cursor.getLong(0)!!
}
