/*
 * Updates a stream's metadata by sending a POST with a JSON body built from ttl to streamUrl over
 * Twilsock, then returns the parsed StreamMetadataResponse. The class plugs into BaseCommand by
 * overriding makeRequest, which builds the body, wraps it in an HttpRequest and sends it.
 */
package com.twilio.sync.operations

import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject

internal class StreamUpdateMetadataOperation(
    private val coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val streamUrl: String,
    private val ttl: Duration
    ) : BaseCommand<StreamMetadataResponse>(coroutineScope, config) {
    override suspend fun makeRequest(twilsock: Twilsock): StreamMetadataResponse {
        // The body holds only what putTtl writes for the given ttl.
        val body = buildJsonObject {
            putTtl(ttl)
        }
        // The request uses the generated headers and the configured HTTP timeout.
        val streamMetadataHttpRequest = HttpRequest(
            streamUrl,
            HttpMethod.POST,
            generateHeaders(),
            config.httpTimeout,
            body.toString()
        )
        val response = twilsock.sendRequest(streamMetadataHttpRequest)
        // Throws TwilioException on error status codes, otherwise decodes the payload
        return response.parseResponse()
    }
}
