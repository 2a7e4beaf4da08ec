/*
 * Posts a subscriptions request body, encoded with the imported json instance, to the
 * subscriptions URL and returns no data.
 */
package com.twilio.sync.operations

import com.twilio.sync.subscriptions.SubscriptionRequestBody
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest
import com.twilio.util.json

import io.ktor.http.HttpStatusCode

import kotlinx.coroutines.CoroutineScope

/**
 * Sends a subscriptions request. The service accepts it (202) and answers on the socket with messages
 * carrying the request's correlation id.
 */
internal class SubscriptionsRequestOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val subscriptionsUrl: String,
    private val body: SubscriptionRequestBody
) : BaseCommand<Unit>(coroutineScope, config) {

    override suspend fun makeRequest(twilsock: Twilsock) {
        // The body is encoded with SubscriptionRequestBody's own serializer rather than built as a
        // JsonObject.
        val request = HttpRequest(
            url = subscriptionsUrl,
            method = HttpMethod.POST,
            headers = generateHeaders(),
            timeout = config.httpTimeout,
            payload = json.encodeToString(SubscriptionRequestBody.serializer(), body)
        )
        val response = twilsock.sendRequest(request)
        // A 202 ends the call at once without reading a body. Any other status is left to
        // parseResponse, with Unit inferred from the return type.
        if (response.statusCode == HttpStatusCode.Accepted.value) return
        return response.parseResponse()
    }
}
