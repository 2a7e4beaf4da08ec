/*
 * Groups the subscriptions sent under one correlation id with their subscribe or unsubscribe
 * action.
 */
package com.twilio.sync.subscriptions

internal class PendingSubscription(
  val correlationId: Long,
  val action: SubscriptionAction,
  val subscriptions: Map<String, Subscription>,
)
