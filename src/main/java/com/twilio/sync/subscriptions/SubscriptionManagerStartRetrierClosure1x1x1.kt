package com.twilio.sync.subscriptions

internal class SubscriptionManagerStartRetrierClosure1x1x1(
    private val manager: SubscriptionManager,
) : suspend () -> Result<Unit> {
    override suspend fun invoke(): Result<Unit> {
        return manager.onRetrierAttempt()
    }
}
