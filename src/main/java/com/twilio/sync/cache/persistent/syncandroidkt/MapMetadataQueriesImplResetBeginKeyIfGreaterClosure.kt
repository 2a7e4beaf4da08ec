/*
 * Binds sid at index 1 and itemKey at index 2, so the statement's placeholders must appear in that
 * order.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class MapMetadataQueriesImplResetBeginKeyIfGreaterClosure(private val sid: String, private val itemKey: String?) : (SqlPreparedStatement) -> Unit {
    override fun invoke(it: SqlPreparedStatement) {
        it.bindString(1, sid)
        it.bindString(2, itemKey)
    }
}
