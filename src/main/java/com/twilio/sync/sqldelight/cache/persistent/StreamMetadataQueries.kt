/*
 * Declares the queries over cached stream metadata: a count, lookups by sid or unique name,
 * upsert, deletes and limit-based cleanup, which can be grouped in transactions through
 * Transacter.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import kotlinx.datetime.Instant

interface StreamMetadataQueries : Transacter {
  fun selectCount(): Query<Long>

  /**
   * This overload passes the raw column values to the mapper so callers can build any non-null
   * type, while the one-argument form returns StreamCacheMetadata.
   */
  fun <T : Any> selectBySid(sid: String, mapper: (
    sid: String,
    unique_name: String?,
    date_expires: Instant?
  ) -> T): Query<T>

  fun selectBySid(sid: String): Query<StreamCacheMetadata>

  fun <T : Any> selectByUniqueName(uniqueName: String?, mapper: (
    sid: String,
    unique_name: String?,
    date_expires: Instant?
  ) -> T): Query<T>

  fun selectByUniqueName(uniqueName: String?): Query<StreamCacheMetadata>

  fun upsert(streamCacheMetadata: StreamCacheMetadata)

  fun deleteBySid(sid: String)

  fun deleteBySidOrUniqueName(sidOrUniqueName: String)

  fun cleanupWithLimit(value: Long)
}
