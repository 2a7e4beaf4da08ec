package com.twilio.sync.subscriptions

import io.ktor.http.HttpStatusCode

fun SubscriptionState.isFailedWithNotFound(): Boolean =
    this is SubscriptionState.Failed && HttpStatusCode.fromValue(errorInfo.status) == HttpStatusCode.NotFound
