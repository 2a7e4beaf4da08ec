/*
 * Carries a document's new revision, event id, dates and data after a remote update.
 */
package com.twilio.sync.repository

import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

data class DocumentUpdatedNotification(
    val documentSid: String,
    val revision: String,
    val eventId: Long,
    val dateUpdated: Instant,
    val dateExpires: Instant?,
    val data: JsonObject,
) : Notification
