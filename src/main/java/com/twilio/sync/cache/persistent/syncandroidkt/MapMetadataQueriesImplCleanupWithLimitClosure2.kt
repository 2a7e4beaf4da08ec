/*
 * Writes the captured Long limit into the first placeholder of each SqlPreparedStatement passed to
 * invoke.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class MapMetadataQueriesImplCleanupWithLimitClosure2(private val limit: Long) : (SqlPreparedStatement) -> Unit {
    override fun invoke(it: SqlPreparedStatement) {
        it.bindLong(1, limit)
    }
}
