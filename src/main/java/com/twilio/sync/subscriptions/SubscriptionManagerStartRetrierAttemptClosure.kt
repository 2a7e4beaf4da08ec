/*
 * Invoking it suspends on the manager's onRetrierAttempt and returns that Result unchanged to the
 * caller.
 */
package com.twilio.sync.subscriptions

internal class SubscriptionManagerStartRetrierAttemptClosure(
    private val manager: SubscriptionManager,
) : suspend () -> Result<Unit> {
    override suspend fun invoke(): Result<Unit> {
        return manager.onRetrierAttempt()
    }
}
