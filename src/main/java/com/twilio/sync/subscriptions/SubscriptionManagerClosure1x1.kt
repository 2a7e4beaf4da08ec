package com.twilio.sync.subscriptions

internal class SubscriptionManagerClosure1x1(private val manager: SubscriptionManager) : () -> Unit {
    override fun invoke() {
        manager.startRetrier()
    }
}
