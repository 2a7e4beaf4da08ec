package com.twilio.sync.subscriptions

import com.twilio.util.ErrorInfo

/**
 * State of the subscription to the remote events of one entity.
 */
sealed class SubscriptionState {
    /** Not subscribed yet, or waiting to be subscribed again after the connection was lost. */
    data object Pending : SubscriptionState()

    /** Remote events of the entity are delivered. */
    data object Established : SubscriptionState()

    /** The service refused the subscription. */
    data class Failed(val errorInfo: ErrorInfo) : SubscriptionState()
}
