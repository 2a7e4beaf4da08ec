/*
 * Describes one entity's part of a subscription reply and turns a reported error into ErrorInfo.
 */
package com.twilio.sync.subscriptions

import com.twilio.util.ErrorInfo
import com.twilio.util.ErrorReason
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entity's answer in a [SubscriptionMessage].
 */
@Serializable
internal data class SubscriptionEvent(
    @SerialName("object_sid") val entitySid: String,
    @SerialName("object_type") val entityType: String? = null,
    @SerialName("last_event_id") val lastEventId: Long? = null,
    @SerialName("replay_status") val replayStatus: ReplayStatus? = null,
    @SerialName("error") val error: SubscriptionError? = null,
)

/**
 * Missing fields decode as status 0, code 0 and an empty message.
 */
@Serializable
internal data class SubscriptionError(
    @SerialName("status") val status: Int = 0,
    @SerialName("code") val code: Int = 0,
    @SerialName("message") val message: String = "",
) {
    /**
     * Always marks the error as permanent, whatever the status; a body holding only status 404
     * gives ErrorInfo(CommandPermanentError, 404, 0, "").
     */
    fun toErrorInfo() = ErrorInfo(ErrorReason.CommandPermanentError, status, code, message)
}
