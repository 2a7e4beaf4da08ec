/*
 * Publishes a message to a stream by POSTing a JSON body to the messages URL through Twilsock and
 * decoding a reply that holds a sid.
 */
package com.twilio.sync.operations

import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

internal class StreamPublishMessageOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val messagesUrl: String,
    private val data: JsonObject
) : BaseCommand<StreamPublishMessageResponse>(coroutineScope, config) {
    override suspend fun makeRequest(twilsock: Twilsock): StreamPublishMessageResponse {
        // The caller's data is wrapped under a "data" key, so a payload of {"a":1} is sent as
        // {"data":{"a":1}}.
        val body = buildJsonObject {
            put("data", data)
        }
        val request = HttpRequest(
            messagesUrl,
            HttpMethod.POST,
            generateHeaders(),
            config.httpTimeout,
            body.toString()
        )
        // The reply is parsed into StreamPublishMessageResponse, as set by the return type.
        val response = twilsock.sendRequest(request)
        return response.parseResponse()
    }
}
