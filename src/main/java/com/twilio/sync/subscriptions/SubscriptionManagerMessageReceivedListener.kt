/*
 * Invoking it passes the type and data strings unchanged to the manager's onMessageReceived.
 */
package com.twilio.sync.subscriptions

internal class SubscriptionManagerMessageReceivedListener(private val manager: SubscriptionManager) : (String, String) -> Unit {
    override fun invoke(type: String, data: String) {
        manager.onMessageReceived(type, data)
    }
}
