/*
 * Binds every field of one MapCacheMetadata to placeholders 1 to 10 of the upsert statement, in
 * the same field order that the select closure reads columns 0 to 9. The timestamps are encoded to
 * Long through the database's metadata adapters, which is the reverse of that read.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement
import com.twilio.sync.sqldelight.cache.persistent.MapCacheMetadata

internal class MapMetadataQueriesImplUpsertClosure(
    private val mapCacheMetadata: MapCacheMetadata,
    private val queries: MapMetadataQueriesImpl) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(1, mapCacheMetadata.sid)
    statement.bindString(2, mapCacheMetadata.uniqueName)
    statement.bindLong(3, queries.database.mapCacheMetadataAdapter.dateCreatedAdapter.encode
    (mapCacheMetadata.dateCreated))
    statement.bindLong(4, queries.database.mapCacheMetadataAdapter.dateUpdatedAdapter.encode
    (mapCacheMetadata.dateUpdated))
    // A missing expiry date skips the adapter and binds NULL.
    statement.bindLong(5, mapCacheMetadata.dateExpires?.let { queries.database
        .mapCacheMetadataAdapter.dateExpiresAdapter.encode(it) })
    statement.bindString(6, mapCacheMetadata.revision)
    statement.bindLong(7, mapCacheMetadata.lastEventId)
    // Stored as 1 or 0; null stays NULL.
    statement.bindLong(8, mapCacheMetadata.isEmpty?.let { if (it) 1L else 0L })
    statement.bindString(9, mapCacheMetadata.beginKey)
    statement.bindString(10, mapCacheMetadata.endKey)
  }
}
