/*
 * Binds one stream metadata record to an upsert statement's three 1-based parameters. They are the
 * sid, the unique name, and the expiry date, which is encoded through the stream adapter on the
 * shared database instance.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement
import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata

internal class StreamMetadataQueriesImplUpsertClosure(
  private val streamCacheMetadata: StreamCacheMetadata,
  private val queries: StreamMetadataQueriesImpl
) : Function1<SqlPreparedStatement, Unit> {
  override fun invoke(execute: SqlPreparedStatement) {
    execute.bindString(1, streamCacheMetadata.sid)
    execute.bindString(2, streamCacheMetadata.uniqueName)
    // A null dateExpires skips the adapter and binds null, which fits the nullable dateExpires
    // column.
    execute.bindLong(3, streamCacheMetadata.dateExpires?.let {
        queries.database.streamCacheMetadataAdapter.dateExpiresAdapter.encode(it) 
        })
  }
}
