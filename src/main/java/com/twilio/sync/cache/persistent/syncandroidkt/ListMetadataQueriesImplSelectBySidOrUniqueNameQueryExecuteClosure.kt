package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class ListMetadataQueriesImplSelectBySidOrUniqueNameQueryExecuteClosure(private val query: ListMetadataQueriesImpl.SelectBySidOrUniqueNameQuery<*>) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
      // The same value is matched against both the sid and the unique name
      statement.bindString(1, query.sidOrUniqueName)
      statement.bindString(2, query.sidOrUniqueName)
    }
  }
