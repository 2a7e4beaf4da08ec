/*
 * Creates a stream with a POST to the streams URL, sending an optional unique name and a TTL, and
 * returns the reply decoded as StreamMetadataResponse.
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
import kotlinx.serialization.json.put

internal class StreamCreateOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val streamsUrl: String,
    private val uniqueName: String?,
    private val ttl: Duration
) : BaseCommand<StreamMetadataResponse>(coroutineScope, config) {

    override suspend fun makeRequest(twilsock: Twilsock): StreamMetadataResponse {
        // The body follows the document create: unique_name only when non-null, and ttl always, in
        // whole seconds with Duration.INFINITE as 0.
        val body = buildJsonObject {
            uniqueName?.let { put("unique_name", it) }
            putTtl(ttl)
        }
        val request = HttpRequest(
            url = streamsUrl,
            method = HttpMethod.POST,
            headers = generateHeaders(),
            timeout = config.httpTimeout,
            payload = body.toString()
        )
        return twilsock.sendRequest(request).parseResponse()
    }
}
