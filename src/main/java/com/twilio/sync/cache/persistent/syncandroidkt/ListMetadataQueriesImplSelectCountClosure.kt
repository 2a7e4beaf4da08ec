/*
 * Reads a count from column 0 of a row, and a null there throws through !!.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlCursor

internal object ListMetadataQueriesImplSelectCountClosure : Function1<SqlCursor, Long> {
  public override fun invoke(cursor: SqlCursor): Long = cursor.getLong(0)!!
}
