package com.twilio.sync.client

private suspend inline fun tryUpdateTokenInlined(tokenProvider: suspend () -> String): String = tokenProvider()
