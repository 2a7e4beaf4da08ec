/*
 * Decodes the few stream fields the cache keeps (a sid, an optional unique name and an optional
 * expiry) and converts them to StreamCacheMetadata in that order.
 */
package com.twilio.sync.operations

import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class StreamMetadataResponse(
    @SerialName("sid") val sid: String,
    @SerialName("unique_name") val uniqueName: String? = null,
    @SerialName("date_expires") val dateExpires: Instant? = null
) {
    fun toStreamCacheMetadata() = StreamCacheMetadata(sid, uniqueName, dateExpires)
}
