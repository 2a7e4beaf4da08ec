package com.twilio.sync.client

import com.twilio.twilsock.client.Twilsock
import com.twilio.util.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Asks the token provider for a fresh token and hands it to the transport
internal fun tryUpdateToken(
    twilsock: Twilsock,
    coroutineScope: CoroutineScope,
    tokenProvider: suspend () -> String,
    syncClient: SyncClientImpl
) {
    coroutineScope.launch {
        runCatching { twilsock.updateToken(fetchToken(tokenProvider)) }
            .onFailure { syncClient.logger.w(it) { "Cannot update token" } }
    }
}
