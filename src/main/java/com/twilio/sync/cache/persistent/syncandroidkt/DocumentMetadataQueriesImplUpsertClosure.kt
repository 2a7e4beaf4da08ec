/*
 * Fills the eight placeholders of a document metadata write from one DocumentCacheMetadata. Dates
 * and the JSON body are encoded through the database's adapters, so they come back in the form the
 * row reader decodes.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlPreparedStatement
import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata

internal class DocumentMetadataQueriesImplUpsertClosure(
  private val documentCacheMetadata: DocumentCacheMetadata,
  private val queries: DocumentMetadataQueriesImpl
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(preparedStatement: SqlPreparedStatement) {
    // Bind indexes start at 1 and follow the same column order the row reader uses at positions 0
    // through 7.
    preparedStatement.bindString(1, documentCacheMetadata.sid)
    preparedStatement.bindString(2, documentCacheMetadata.uniqueName)
    preparedStatement.bindLong(3, queries.database.documentCacheMetadataAdapter.dateCreatedAdapter.encode(documentCacheMetadata.dateCreated))
    preparedStatement.bindLong(4, queries.database.documentCacheMetadataAdapter.dateUpdatedAdapter.encode(documentCacheMetadata.dateUpdated))
    // A null expiry binds NULL instead of an encoded value, which matches the nullable column 4 on
    // read.
    preparedStatement.bindLong(5, documentCacheMetadata.dateExpires?.let { queries.database.documentCacheMetadataAdapter.dateExpiresAdapter.encode(it) } )
    preparedStatement.bindString(6, documentCacheMetadata.revision)
    preparedStatement.bindLong(7, documentCacheMetadata.lastEventId)
    preparedStatement.bindString(8, queries.database.documentCacheMetadataAdapter.documentDataAdapter.encode(documentCacheMetadata.documentData))
  }
}
