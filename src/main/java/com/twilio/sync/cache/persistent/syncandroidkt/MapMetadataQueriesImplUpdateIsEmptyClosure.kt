/*
 * Binds the empty flag and then the map sid to an update statement.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class MapMetadataQueriesImplUpdateIsEmptyClosure(
    private val isEmpty: Boolean?,
    private val sid: String
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    // Stores true as 1 and false as 0; null binds NULL.
    statement.bindLong(1, isEmpty?.let { if (it) 1L else 0L })
    statement.bindString(2, sid)
  }
}
