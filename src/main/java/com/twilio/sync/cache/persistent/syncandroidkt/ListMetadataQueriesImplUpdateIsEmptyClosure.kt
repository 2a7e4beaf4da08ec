/*
 * Binds an isEmpty flag and the row's sid to an update statement, with the flag at position 1 and
 * the sid at 2.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class ListMetadataQueriesImplUpdateIsEmptyClosure(
  private val isEmpty: Boolean?,
  private val sid: String
) : Function1<SqlPreparedStatement, Unit> {
  public override fun invoke(statement: SqlPreparedStatement): Unit {
    statement.bindLong(
      1,
      isEmpty?.run {
        // True becomes 1 and false becomes 0, the form that reads turn back with this == 1L, and
        // null binds null.
        if (this) 1L else 0L
      }
    )
    statement.bindString(2, sid)
  }
}
