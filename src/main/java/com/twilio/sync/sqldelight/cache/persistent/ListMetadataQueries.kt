/*
 * Declares the list-metadata cache operations: a row count, and lookups by sid, by unique name or
 * by one sidOrUniqueName string. It also declares a whole-row upsert, single-field updates and
 * resets, deletion by sid, and a cleanup bounded by a limit. Reads return Query objects that the
 * caller executes. Writes take only the fields they change, and because the interface extends
 * Transacter, several writes can be combined in one transaction.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import kotlinx.datetime.Instant

interface ListMetadataQueries : Transacter {
    public fun selectCount(): Query<Long>

    /**
     * The mapper's ten parameters follow ListCacheMetadata's constructor order, so
     * ::ListCacheMetadata fits as the mapper.
     */
    public fun <T : Any> selectBySid(
  sid: String,
  mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginIndex: Long?,
    endIndex: Long?
  ) -> T
): Query<T>

    public fun selectBySid(sid: String): Query<ListCacheMetadata>

    /**
     * uniqueName is nullable here, whereas selectBySidOrUniqueName takes a non-null String.
     */
    public fun <T : Any> selectByUniqueName(
  uniqueName: String?,
  mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginIndex: Long?,
    endIndex: Long?
  ) -> T
): Query<T>

    public fun selectByUniqueName(uniqueName: String?): Query<ListCacheMetadata>

    public fun <T : Any> selectBySidOrUniqueName(
  sidOrUniqueName: String,
  mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginIndex: Long?,
    endIndex: Long?
  ) -> T
): Query<T>

    public fun selectBySidOrUniqueName(sidOrUniqueName: String): Query<ListCacheMetadata>

    public fun upsert(listCacheMetadata: ListCacheMetadata)

    /**
     * The four reset methods take sid first and a nullable itemIndex second, while the update
     * methods below take the new value first and sid last; mind the order when calling both kinds.
     */
    public fun resetBeginIndexIfGreater(
  sid: String,
  itemIndex: Long?
)

    public fun resetEndIndexIfLess(
  sid: String,
  itemIndex: Long?
)

    public fun resetBeginIndexIfEquals(
  sid: String,
  itemIndex: Long?
)

    public fun resetEndIndexIfEquals(
  sid: String,
  itemIndex: Long?
)

    /**
     * updateIsEmpty, updateBeginIndex and updateEndIndex accept null, because the matching
     * metadata fields are nullable.
     */
    public fun updateLastEventIdIfNewer(
  lastEventId: Long,
  sid: String
)

    public fun updateDateUpdatedIfLater(
  dateUpdated: Instant,
  sid: String
)

    public fun updateIsEmpty(
  isEmpty: Boolean?,
  sid: String
)

    public fun updateBeginIndex(
  beginIndex: Long?,
  sid: String
)

    public fun updateEndIndex(
  endIndex: Long?,
  sid: String
)

    public fun deleteBySid(sid: String)

    /**
     * Takes only a Long limit and no sid, unlike every other write in this interface.
     */
    public fun cleanupWithLimit(limit: Long)
}
