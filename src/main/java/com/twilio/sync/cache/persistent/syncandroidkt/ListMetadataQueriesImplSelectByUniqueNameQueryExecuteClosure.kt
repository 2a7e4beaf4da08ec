/*
 * Supplies the unique name stored on a SelectByUniqueNameQuery as the single bound parameter,
 * index 1, of its statement.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class ListMetadataQueriesImplSelectByUniqueNameQueryExecuteClosure(private val query: ListMetadataQueriesImpl.SelectByUniqueNameQuery<*>) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
      statement.bindString(1, query.uniqueName)
    }
  }
