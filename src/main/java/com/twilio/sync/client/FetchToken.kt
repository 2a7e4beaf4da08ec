/*
 * Obtains an access token by suspending on the caller's provider function.
 */
package com.twilio.sync.client

internal suspend fun fetchToken(tokenProvider: suspend () -> String): String = tokenProvider()
