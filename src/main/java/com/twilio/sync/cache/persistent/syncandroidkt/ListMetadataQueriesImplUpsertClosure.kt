/*
 * Binds every field of a ListCacheMetadata to positions 1 through 10 of an upsert statement, in
 * the field order that SelectByUniqueNameClosure reads by column, and encodes timestamps through
 * the database's listCacheMetadata adapters.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement
import com.twilio.sync.sqldelight.cache.persistent.ListCacheMetadata

internal class ListMetadataQueriesImplUpsertClosure(
  private val listCacheMetadata: ListCacheMetadata,
  private val queries: ListMetadataQueriesImpl
) : Function1<SqlPreparedStatement, Unit> {
  public override fun invoke(statement: SqlPreparedStatement): Unit {
    statement.bindString(1, listCacheMetadata.sid)
    statement.bindString(2, listCacheMetadata.uniqueName)
    statement.bindLong(3,
        queries.database.listCacheMetadataAdapter.dateCreatedAdapter.encode(listCacheMetadata.dateCreated))
    statement.bindLong(4,
        queries.database.listCacheMetadataAdapter.dateUpdatedAdapter.encode(listCacheMetadata.dateUpdated))
    // A null dateExpires skips the adapter and binds null.
    statement.bindLong(5, listCacheMetadata.dateExpires?.run {
    queries.database.listCacheMetadataAdapter.dateExpiresAdapter.encode(this)
    })
    statement.bindString(6, listCacheMetadata.revision)
    statement.bindLong(7, listCacheMetadata.lastEventId)
    // True is written as 1 and false as 0, and null stays null.
    statement.bindLong(8, listCacheMetadata.isEmpty?.run {
    if (this) 1L else 0L
    })
    statement.bindLong(9, listCacheMetadata.beginIndex)
    statement.bindLong(10, listCacheMetadata.endIndex)
  }
}
