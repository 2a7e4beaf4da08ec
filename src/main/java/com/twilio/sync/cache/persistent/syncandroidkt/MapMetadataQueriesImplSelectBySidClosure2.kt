/*
 * Stateless object that builds a MapCacheMetadata from its ten arguments, each passed to the
 * constructor in the position it arrives.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.twilio.sync.sqldelight.cache.persistent.MapCacheMetadata
import kotlinx.datetime.Instant

internal object MapMetadataQueriesImplSelectBySidClosure2 :
    (String, String?, Instant, Instant, Instant?, String, Long, Boolean?, String?, String?) -> MapCacheMetadata {
    /**
     * Argument order must match the order callers pass values in, because a swap among the String
     * or String? parameters still compiles.
     */
    override fun invoke(
        sid_: String,
        uniqueName: String?,
        dateCreated: Instant,
        dateUpdated: Instant,
        dateExpires: Instant?,
        revision: String,
        lastEventId: Long,
        isEmpty: Boolean?,
        beginKey: String?,
        endKey: String?
    ) = MapCacheMetadata(
        sid_,
        uniqueName,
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
