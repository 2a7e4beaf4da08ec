/*
 * Decoded reply to a stream publish, holding only the returned sid.
 */
package com.twilio.sync.operations

import kotlinx.serialization.Serializable

@Serializable
internal data class StreamPublishMessageResponse(val sid: String)
