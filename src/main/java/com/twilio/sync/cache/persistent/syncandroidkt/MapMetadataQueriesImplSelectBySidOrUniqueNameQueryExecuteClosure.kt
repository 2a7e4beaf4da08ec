/*
 * Binds the query's sidOrUniqueName twice, at placeholders 1 and 2, so the statement can use the
 * same value in two places.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement

internal class MapMetadataQueriesImplSelectBySidOrUniqueNameQueryExecuteClosure(
    private val query: MapMetadataQueriesImpl.SelectBySidOrUniqueNameQuery<*>
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(it: SqlPreparedStatement) {
        it.bindString(1, query.sidOrUniqueName)
        it.bindString(2, query.sidOrUniqueName)
    }
}
