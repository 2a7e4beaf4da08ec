/*
 * Declares the queries over cached document rows. Each select returns a SQLDelight Query that runs
 * only when the caller executes it, and the inherited Transacter lets upserts and deletes be
 * grouped in one transaction.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

interface DocumentMetadataQueries : Transacter {
  public fun selectCount(): Query<Long>

  /**
   * The mapper receives each column value and can build any caller type instead of
   * DocumentCacheMetadata.
   */
  public fun <T : Any> selectBySid(sid: String, mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    documentData: JsonObject
  ) -> T): Query<T>

  /**
   * This overload yields rows as DocumentCacheMetadata, with no mapper needed.
   */
  public fun selectBySid(sid: String): Query<DocumentCacheMetadata>

  public fun <T : Any> selectByUniqueName(uniqueName: String?, mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    documentData: JsonObject
  ) -> T): Query<T>

  public fun selectByUniqueName(uniqueName: String?): Query<DocumentCacheMetadata>

  public fun upsert(documentCacheMetadata: DocumentCacheMetadata)

  public fun deleteBySid(sid: String)

  public fun deleteBySidOrUniqueName(sidOrUniqueName: String)

  public fun cleanupWithLimit(value: Long)
}
