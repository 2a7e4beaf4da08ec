/*
 * Decodes a document as the service returns it, including its data, and maps it field by field to
 * the cached DocumentCacheMetadata.
 */
package com.twilio.sync.operations

import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class DocumentMetadataResponse(
    @SerialName("sid") val sid: String,
    @SerialName("unique_name") val uniqueName: String? = null,
    @SerialName("date_created") val dateCreated: Instant,
    @SerialName("date_updated") val dateUpdated: Instant,
    @SerialName("date_expires") val dateExpires: Instant? = null,
    @SerialName("revision") val revision: String,
    @SerialName("last_event_id") val lastEventId: Long,
    @SerialName("data") val data: JsonObject
) {
    /**
     * data is required in the JSON, while unique_name and date_expires default to null. The JSON
     * data becomes documentData in the cache row.
     */
    fun toDocumentCacheMetadata() = DocumentCacheMetadata(
        sid = sid,
        uniqueName = uniqueName,
        dateCreated = dateCreated,
        dateUpdated = dateUpdated,
        dateExpires = dateExpires,
        revision = revision,
        lastEventId = lastEventId,
        documentData = data
    )
}
