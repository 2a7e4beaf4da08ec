/*
 * Binds sid and itemIndex, in that order, as parameters 1 and 2; itemIndex is nullable and reaches
 * bindLong unchanged.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class ListMetadataQueriesImplResetEndIndexIfEqualsClosure(
  private val sid: String,
  private val itemIndex: Long?
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
      statement.bindString(1, sid)
      statement.bindLong(2, itemIndex)
    }
  }
