package com.twilio.sync.subscriptions

internal class SubscriptionManagerClosure1x2(private val manager: SubscriptionManager) : (String) -> Unit {
    override fun invoke(it: String) {
        manager.onTwilsockDisconnected()
    }
}
