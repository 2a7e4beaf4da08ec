/*
 * Invoking it ignores the String argument and calls onTwilsockDisconnected on the held manager.
 */
package com.twilio.sync.subscriptions

internal class SubscriptionManagerDisconnectedListener(private val manager: SubscriptionManager) : (String) -> Unit {
    override fun invoke(it: String) {
        manager.onTwilsockDisconnected()
    }
}
