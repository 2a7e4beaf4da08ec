/*
 * Decodes a response holding map items under "items" and their collection metadata under "meta".
 */
package com.twilio.sync.operations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either key is missing.
 */
@Serializable
internal data class MapItemsDataResponse(
    @SerialName("items") val items: List<MapItemDataResponse>,
    @SerialName("meta") val meta: CollectionItemMetadataResponse
)
