/*
 * Lists two replay outcomes, mapped to the lowercase serial names completed and interrupted.
 */
package com.twilio.sync.subscriptions

import kotlinx.serialization.SerialName

internal enum class ReplayStatus {
  @SerialName("completed")
  Completed,

  @SerialName("interrupted")
  Interrupted
}
