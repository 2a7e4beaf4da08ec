/*
 * Holds a subscription message decoded from JSON with kotlinx.serialization.
 */
package com.twilio.sync.subscriptions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only event_type is required; a missing correlation_id or events key decodes as null.
 */
@Serializable
internal data class SubscriptionMessage(
    @SerialName("correlation_id") val correlationId: Long? = null,
    @SerialName("event_type") val eventType: String,
    @SerialName("events") val events: List<SubscriptionEvent>? = null
)
