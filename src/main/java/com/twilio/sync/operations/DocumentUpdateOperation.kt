/*
 * Updates a remote document by POSTing a JSON body built from the optional data and ttl to the
 * document URL, then turns the reply into a DocumentMetadataResponse. The HTTP status decides the
 * outcome: success codes go on to decoding, and other codes throw with either a recoverable or a
 * permanent reason. Headers and error parsing come from BaseCommand.
 */
package com.twilio.sync.operations

import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest
import com.twilio.util.ErrorReason
import com.twilio.util.TwilioException
import com.twilio.util.json
import com.twilio.util.toTwilioException

import io.ktor.http.HttpStatusCode

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

internal class DocumentUpdateOperation(
    private val coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val documentUrl: String,
    private val data: JsonObject?,
    private val ttl: Duration?
) : BaseCommand<DocumentMetadataResponse>(coroutineScope, config) {

    override suspend fun makeRequest(twilsock: Twilsock): DocumentMetadataResponse {
        // Only the fields that are set go into the body, so with data and ttl both null the
        // payload sent is "{}".
        val content = buildJsonObject {
            data?.let {
                put("data", it)
            }
            ttl?.let {
                putTtl(it)
            }
        }

        val response = twilsock.sendRequest(
            HttpRequest(
                url = documentUrl,
                method = HttpMethod.POST,
                headers = generateHeaders(),
                timeout = config.httpTimeout,
                payload = content.toString()
            )
        )

        // A 503, 504, 502 or 429 reply is marked recoverable; every other non-success code,
        // including any 4xx other than 429, is marked permanent.
        when (HttpStatusCode.fromValue((response.statusCode))) {
            HttpStatusCode.OK, HttpStatusCode.Created, HttpStatusCode.NoContent -> {
                //ok
            }
            HttpStatusCode.ServiceUnavailable, HttpStatusCode.GatewayTimeout,
            HttpStatusCode.BadGateway, HttpStatusCode.TooManyRequests -> {
                throw TwilioException(parseError(response, ErrorReason.CommandRecoverableError))
            }
            else -> {
                throw TwilioException(parseError(response, ErrorReason.CommandPermanentError))
            }
        }

        // Skips decoding only when the result type is Unit; otherwise the payload must parse.
        if (DocumentMetadataResponse::class == Unit::class) {
            @Suppress("UNCHECKED_CAST")
            return Unit as DocumentMetadataResponse
        }

        // Any decode failure is rethrown as a TwilioException with the CannotParse reason rather
        // than escaping as a serialization error.
        return runCatching {
            json.decodeFromString(DocumentMetadataResponse.serializer(), response.payload)
        }.getOrElse {
            throw it.toTwilioException(ErrorReason.CannotParse)
        }
    }
}
