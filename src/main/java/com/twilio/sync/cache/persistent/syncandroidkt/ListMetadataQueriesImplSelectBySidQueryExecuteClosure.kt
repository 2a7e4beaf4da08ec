/*
 * Binds the sid held by a SelectBySidQuery as parameter 1 of the statement before that query runs.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class ListMetadataQueriesImplSelectBySidQueryExecuteClosure(private val query: ListMetadataQueriesImpl.SelectBySidQuery<*>) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
      statement.bindString(1, query.sid)
    }
  }
