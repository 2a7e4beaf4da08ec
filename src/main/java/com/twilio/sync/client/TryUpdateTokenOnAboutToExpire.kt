/*
 * A function object for the transport's token-about-to-expire callback; each invocation launches
 * tryUpdateToken with the captured transport, scope, provider and client.
 */
package com.twilio.sync.client

import com.twilio.twilsock.client.Twilsock
import kotlinx.coroutines.CoroutineScope

internal class TryUpdateTokenOnAboutToExpire(
    private val twilsock: Twilsock,
    private val coroutineScope: CoroutineScope,
    private val tokenProvider: suspend () -> String,
    private val syncClient: SyncClientImpl
) : () -> Unit {
    override fun invoke() {
        tryUpdateToken(twilsock, coroutineScope, tokenProvider, syncClient)
    }
}
