/*
 * Binds the given sid string as parameter 1 of a prepared statement, with nothing else bound.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class ListMetadataQueriesImplDeleteBySidClosure(private val sid: String) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
      statement.bindString(1, sid)
    }
  }
