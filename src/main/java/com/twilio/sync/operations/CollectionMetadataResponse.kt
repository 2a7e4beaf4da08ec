/*
 * Decodes a list's or map's metadata from the service's snake_case JSON and converts it to
 * CollectionMetadata, adding the collection type, which the JSON does not carry.
 */
package com.twilio.sync.operations

import com.twilio.sync.utils.CollectionMetadata
import com.twilio.sync.utils.CollectionType
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A list or a map as the service gives it; what the cache knows of its items is left unknown.
 */
@Serializable
internal data class CollectionMetadataResponse(
    @SerialName("sid") val sid: String,
    @SerialName("unique_name") val uniqueName: String? = null,
    @SerialName("date_created") val dateCreated: Instant,
    @SerialName("date_updated") val dateUpdated: Instant,
    @SerialName("date_expires") val dateExpires: Instant? = null,
    @SerialName("revision") val revision: String,
    @SerialName("last_event_id") val lastEventId: Long
) {
    /**
     * The caller must supply [collectionType], since lists and maps decode to this same class.
     * unique_name and date_expires may be absent, in which case they stay null.
     */
    fun toCollectionMetadata(collectionType: CollectionType) = CollectionMetadata(
        collectionType = collectionType,
        sid = sid,
        uniqueName = uniqueName,
        dateCreated = dateCreated,
        dateUpdated = dateUpdated,
        dateExpires = dateExpires,
        revision = revision,
        lastEventId = lastEventId
    )
}
