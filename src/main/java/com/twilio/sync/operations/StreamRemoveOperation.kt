/*
 * Deletes a stream with a DELETE on its URL. The result type is Unit, so callers learn only that
 * the call finished.
 */
package com.twilio.sync.operations

import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest

import kotlinx.coroutines.CoroutineScope

internal class StreamRemoveOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val streamUrl: String
) : BaseCommand<Unit>(coroutineScope, config) {

    override suspend fun makeRequest(twilsock: Twilsock) {
        val request = HttpRequest(
            url = streamUrl,
            method = HttpMethod.DELETE,
            headers = generateHeaders(),
            timeout = config.httpTimeout
        )
        // parseResponse is still applied to the reply, with Unit inferred from the return type.
        return twilsock.sendRequest(request).parseResponse()
    }
}
