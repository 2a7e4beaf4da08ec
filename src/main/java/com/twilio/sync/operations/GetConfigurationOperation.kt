/*
 * Fetches the configuration with a GET to the given URL and decodes the reply into a
 * ConfigurationResponse. Success codes lead to decoding; any other status throws a
 * TwilioException. Headers and error parsing come from BaseCommand.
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

import kotlinx.coroutines.CoroutineScope

internal class GetConfigurationOperation(
    private val coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val configurationUrl: String
) : BaseCommand<ConfigurationResponse>(coroutineScope, config) {


    override suspend fun makeRequest(twilsock: Twilsock): ConfigurationResponse {

        // The GET carries no payload, only the shared headers and the configured HTTP timeout.
        val response = twilsock.sendRequest(
            HttpRequest(
                url = configurationUrl,
                method = HttpMethod.GET,
                headers = generateHeaders(),
                timeout = config.httpTimeout
            )
        )

        // 200, 201 and 204 all count as success, while 503, 504, 502 and 429 are recoverable and
        // anything else is permanent.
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

        // Decoding is skipped only when the result type is Unit.
        if (ConfigurationResponse::class == Unit::class) {
            @Suppress("UNCHECKED_CAST")
            return Unit as ConfigurationResponse
        }

        // Parse errors are wrapped with the CannotParse reason, so callers see a single exception
        // type.
        return runCatching {
            json.decodeFromString(ConfigurationResponse.serializer(), response.payload)
        }.getOrElse {
            throw it.toTwilioException(ErrorReason.CannotParse)
        }
    }
}
