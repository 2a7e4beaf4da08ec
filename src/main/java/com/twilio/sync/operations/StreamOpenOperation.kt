/*
 * Fetches a stream's metadata by sending a GET to the stream URL over Twilsock and parsing the
 * reply into StreamMetadataResponse, with BaseCommand running the command in the given coroutine
 * scope.
 */
package com.twilio.sync.operations

import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest

import kotlinx.coroutines.CoroutineScope

internal class StreamOpenOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val streamUrl: String
) : BaseCommand<StreamMetadataResponse>(coroutineScope, config) {
    override suspend fun makeRequest(twilsock: Twilsock): StreamMetadataResponse {
        // The GET carries no body; headers come from BaseCommand's generateHeaders and the timeout
        // from the shared CommandsConfig.
        val request = HttpRequest(
            streamUrl,
            HttpMethod.GET,
            generateHeaders(),
            config.httpTimeout
        )
        val response = twilsock.sendRequest(
            request
        )
        return response.parseResponse()
    }
}
