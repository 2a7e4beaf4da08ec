/*
 * Turns one result row into the caller's object: it reads ten columns by position, decodes the
 * date columns through the database's adapters, and passes the values to the supplied mapper.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlCursor
import kotlinx.datetime.Instant

internal class MapMetadataQueriesImplSelectBySidClosure(
    private val mapper: (
        sid: String,
        uniqueName: String?,
        dateCreated: Instant,
        dateUpdated: Instant,
        dateExpires: Instant?,
        revision: String,
        lastEventId: Long,
        isEmpty: Boolean?,
        beginKey: String?,
        endKey: String?
    ) -> Any,
    private val queries: MapMetadataQueriesImpl
) : (SqlCursor) -> Any {
    /**
     * Columns 0, 2, 3, 5 and 6 throw on NULL via !!, a NULL column 4 leaves dateExpires null, and
     * isEmpty is true only for 1.
     */
    override fun invoke(cursor: SqlCursor): Any = mapper(
        cursor.getString(0)!!,
        cursor.getString(1),
        queries.database.mapCacheMetadataAdapter.dateCreatedAdapter.decode(cursor.getLong(2)!!),
        queries.database.mapCacheMetadataAdapter.dateUpdatedAdapter.decode(cursor.getLong(3)!!),
        cursor.getLong(4)?.let { queries.database.mapCacheMetadataAdapter.dateExpiresAdapter.decode(it) },
        cursor.getString(5)!!,
        cursor.getLong(6)!!,
        // isEmpty is stored as an integer flag
        cursor.getLong(7)?.let { it == 1L },
        cursor.getString(8),
        cursor.getString(9)
    )
}
