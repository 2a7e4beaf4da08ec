/*
 * A stateless singleton function that packs the ten column values, in the order the row closure
 * reads them, into a ListCacheMetadata.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.twilio.sync.sqldelight.cache.persistent.ListCacheMetadata
import kotlinx.datetime.Instant

internal object ListMetadataQueriesImplSelectBySidClosure2 : (
  String,
  String?,
  Instant,
  Instant,
  Instant?,
  String,
  Long,
  Boolean?,
  Long?,
  Long?
) -> ListCacheMetadata {
    /**
     * Parameter sid_ fills the sid field; nullable values such as dateExpires, isEmpty and both
     * indices are passed through as-is, with no defaults applied.
     */
    override operator fun invoke(
      sid_: String,
      uniqueName: String?,
      dateCreated: Instant,
      dateUpdated: Instant,
      dateExpires: Instant?,
      revision: String,
      lastEventId: Long,
      isEmpty: Boolean?,
      beginIndex: Long?,
      endIndex: Long?
    ): ListCacheMetadata = ListCacheMetadata(
      sid = sid_,
      uniqueName = uniqueName,
      dateCreated = dateCreated,
      dateUpdated = dateUpdated,
      dateExpires = dateExpires,
      revision = revision,
      lastEventId = lastEventId,
      isEmpty = isEmpty,
      beginIndex = beginIndex,
      endIndex = endIndex
    )
  }
