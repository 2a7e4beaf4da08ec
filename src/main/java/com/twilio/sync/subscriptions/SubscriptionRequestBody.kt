/*
 * Carries a subscription request body that serializes to JSON with snake_case keys.
 */
package com.twilio.sync.subscriptions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing.
 */
@Serializable
data class SubscriptionRequestBody(
    @SerialName("event_protocol_version") val eventProtocolVersion: Int,
    @SerialName("action") val action: SubscriptionAction,
    @SerialName("correlation_id") val correlationId: Long,
    @SerialName("requests") val requests: Collection<Subscription>
)
