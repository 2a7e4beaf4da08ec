/*
 * Binds a lastEventId and a sid to an update statement.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class ListMetadataQueriesImplUpdateLastEventIdIfNewerClosure(
  private val lastEventId: Long,
  private val sid: String
) : Function1<SqlPreparedStatement, Unit> {
  public override fun invoke(statement: SqlPreparedStatement): Unit {
    statement.bindLong(1, lastEventId)
    statement.bindString(2, sid)
    // The same lastEventId fills positions 1 and 3, so the SQL uses it twice, with the sid at
    // position 2 between them.
    statement.bindLong(3, lastEventId)
  }
}
