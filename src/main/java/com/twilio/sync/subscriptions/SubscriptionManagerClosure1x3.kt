package com.twilio.sync.subscriptions

internal class SubscriptionManagerClosure1x3(private val manager: SubscriptionManager) : (String, String) -> Unit {
    override fun invoke(type: String, data: String) {
        manager.onMessageReceived(type, data)
    }
}
