/*
 * Reads sid from the captured query at invoke time and binds it to the statement's first
 * placeholder.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class MapMetadataQueriesImplSelectBySidQueryExecuteClosure(private val query: MapMetadataQueriesImpl.SelectBySidQuery<*>) :
    (SqlPreparedStatement) -> Unit {
    override fun invoke(it: SqlPreparedStatement) {
        it.bindString(1, query.sid)
    }
}
