/*
 * Binds the captured sid string to the first placeholder of a prepared statement when invoked.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class MapMetadataQueriesImplDeleteBySidClosure(private val sid: String) : (SqlPreparedStatement) -> Unit {
    override fun invoke(it: SqlPreparedStatement) {
        it.bindString(1, sid)
    }
}
