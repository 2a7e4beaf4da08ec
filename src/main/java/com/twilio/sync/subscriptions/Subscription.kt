/*
 * Sealed, serializable root for subscription messages; every implementation exposes the entity
 * sid.
 */
package com.twilio.sync.subscriptions

import kotlinx.serialization.Serializable

@Serializable
sealed interface Subscription {
  val entitySid: String
}
