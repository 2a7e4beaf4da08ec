/*
 * Subscribe and Unsubscribe actions, serialized as establish and cancel respectively.
 */
package com.twilio.sync.subscriptions

import kotlinx.serialization.SerialName

enum class SubscriptionAction {
  @SerialName("establish")
  Subscribe,

  @SerialName("cancel")
  Unsubscribe
}
