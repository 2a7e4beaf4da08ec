/*
 * Keeps a reference to the query, reading uniqueName from it on every invoke and binding it to
 * placeholder 1.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class MapMetadataQueriesImplSelectByUniqueNameQueryExecuteClosure(
    private val query: MapMetadataQueriesImpl.SelectByUniqueNameQuery<*>
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(it: SqlPreparedStatement) {
        it.bindString(1, query.uniqueName)
    }
}
