/*
 * Invoking it calls startRetrier on the held SubscriptionManager, with no check or argument.
 */
package com.twilio.sync.subscriptions

internal class SubscriptionManagerConnectedListener(private val manager: SubscriptionManager) : () -> Unit {
    override fun invoke() {
        manager.startRetrier()
    }
}
