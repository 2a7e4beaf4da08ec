package com.twilio.sync.client

private suspend fun fetchToken(tokenProvider: suspend () -> String): String = tokenProvider()
