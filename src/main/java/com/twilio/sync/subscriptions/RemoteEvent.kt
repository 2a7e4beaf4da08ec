/*
 * Carries one event for an entity: its sid, the event type string and the raw JSON payload.
 */
package com.twilio.sync.subscriptions

import kotlinx.serialization.json.JsonObject

data class RemoteEvent(
  val entitySid: String,
  val eventType: String,
  val event: JsonObject
) {
  override fun toString(): String {
    return "RemoteEvent(entitySid=$entitySid, eventType=$eventType, event=$event)"
  }
}
