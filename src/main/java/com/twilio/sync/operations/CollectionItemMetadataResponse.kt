/*
 * Holds the optional next and previous paging tokens parsed from JSON; a missing key leaves its
 * token null.
 */
package com.twilio.sync.operations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CollectionItemMetadataResponse(
    @SerialName("next_token") val nextToken: String? = null,
    @SerialName("previous_token") val prevToken: String? = null
)
