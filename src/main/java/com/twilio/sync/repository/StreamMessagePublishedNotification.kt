/*
 * Notification that carries a message published to a stream: the stream's sid, the message's sid
 * and its JSON data.
 */
package com.twilio.sync.repository

import kotlinx.serialization.json.JsonObject

data class StreamMessagePublishedNotification(
    val streamSid: String,
    val messageSid: String,
    val data: JsonObject,
) : Notification
