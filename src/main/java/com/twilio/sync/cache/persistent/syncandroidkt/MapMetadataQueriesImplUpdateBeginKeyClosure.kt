/*
 * Binds the new begin key, which may be null, to the first statement placeholder and the map sid
 * to the second.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class MapMetadataQueriesImplUpdateBeginKeyClosure(
    private val beginKey: String?,
    private val sid: String) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(1, beginKey)
    statement.bindString(2, sid)
  }
}
