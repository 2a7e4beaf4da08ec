/*
 * Serves as a mapper for a select-by-unique-name row: it takes the ten decoded column values and
 * passes them unchanged, in the same order, into a MapCacheMetadata. As an object, it is one
 * shared instance that holds no state.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.twilio.sync.sqldelight.cache.persistent.MapCacheMetadata
import kotlinx.datetime.Instant

internal object MapMetadataQueriesImplSelectByUniqueNameClosure2 : Function10<String, String?, Instant, Instant,
    Instant?, String, Long, Boolean?, String?, String?, MapCacheMetadata> {
  override fun invoke(
    sid: String,
    uniqueName_: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginKey: String?,
    endKey: String?
  ): MapCacheMetadata = MapCacheMetadata(
      sid,
      uniqueName_,
      dateCreated,
      dateUpdated,
      dateExpires,
      revision,
      lastEventId,
      isEmpty,
      beginKey,
      endKey
  )
}
