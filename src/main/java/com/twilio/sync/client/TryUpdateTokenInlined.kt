package com.twilio.sync.client

internal suspend inline fun tryUpdateTokenInlined(tokenProvider: suspend () -> String): String = tokenProvider()
