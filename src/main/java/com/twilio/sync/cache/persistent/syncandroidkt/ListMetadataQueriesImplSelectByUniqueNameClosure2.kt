/*
 * Builds a ListCacheMetadata from ten decoded column values, passing each argument straight to the
 * constructor in the same order; its Function10 signature matches the mapper that
 * SelectByUniqueNameClosure expects, so it can serve as that mapper.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.twilio.sync.sqldelight.cache.persistent.ListCacheMetadata
import kotlinx.datetime.Instant

internal object ListMetadataQueriesImplSelectByUniqueNameClosure2 : Function10<String, String?, Instant, Instant,
    Instant?, String, Long, Boolean?, Long?, Long?, ListCacheMetadata> {
  override fun invoke(
    sid: String,
    uniqueName_: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginIndex: Long?,
    endIndex: Long?
  ): ListCacheMetadata = ListCacheMetadata(
    sid,
    uniqueName_,
    dateCreated,
    dateUpdated,
    dateExpires,
    revision,
    lastEventId,
    isEmpty,
    beginIndex,
    endIndex
  )
}
