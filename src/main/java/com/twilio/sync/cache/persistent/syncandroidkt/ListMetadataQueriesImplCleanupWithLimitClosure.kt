/*
 * Binds the row limit as the first parameter of a prepared SQL statement.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class ListMetadataQueriesImplCleanupWithLimitClosure(private val limit: Long) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
      statement.bindLong(1, limit)
    }
  }
