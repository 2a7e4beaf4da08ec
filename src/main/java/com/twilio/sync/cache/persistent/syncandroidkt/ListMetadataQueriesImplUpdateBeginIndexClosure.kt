/*
 * Binds a beginIndex, which may be null, and the row's sid to an update statement, with the index
 * at position 1 and the sid at 2.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class ListMetadataQueriesImplUpdateBeginIndexClosure(
  private val beginIndex: Long?,
  private val sid: String
) : Function1<SqlPreparedStatement, Unit> {
  public override fun invoke(statement: SqlPreparedStatement): Unit {
    statement.bindLong(1, beginIndex)
    statement.bindString(2, sid)
  }
}
