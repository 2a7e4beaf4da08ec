/*
 * Decodes one list item from the service and converts it to the CollectionItemData form it shares
 * with map items.
 */
package com.twilio.sync.operations

import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class ListItemDataResponse(
    @SerialName("index") val index: Long,
    @SerialName("list_sid") val listSid: String,
    @SerialName("date_created") val dateCreated: Instant,
    @SerialName("date_updated") val dateUpdated: Instant,
    @SerialName("date_expires") val dateExpires: Instant? = null,
    @SerialName("revision") val revision: String,
    @SerialName("last_event_id") val lastEventId: Long,
    @SerialName("data") val jsonObject: JsonObject
) {
    /**
     * The numeric index becomes CollectionItemId.Index and list_sid becomes the collection sid.
     * Index 4 in list S gives itemId Index(4) and collectionSid S.
     */
    fun toCollectionItemData() = CollectionItemData(
        collectionSid = listSid,
        itemId = CollectionItemId.Index(index),
        dateCreated = dateCreated,
        dateUpdated = dateUpdated,
        dateExpires = dateExpires,
        revision = revision,
        lastEventId = lastEventId,
        data = jsonObject
    )
}
