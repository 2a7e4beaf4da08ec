/*
 * Decodes one page of list items together with the meta block that holds the page tokens.
 */
package com.twilio.sync.operations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ListItemsDataResponse(
    @SerialName("items") val items: List<ListItemDataResponse>,
    @SerialName("meta") val meta: CollectionItemMetadataResponse
)
