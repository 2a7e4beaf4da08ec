// Stand-in for the outside socket-transport library: the base of every operation. A subclass sends its
// request in makeRequest(); parseResponse() sorts the answer by status (200/201/204 ok; 429/502/503/504
// recoverable; anything else permanent, described by the error body) and decodes its payload.
package com.twilio.twilsock.commands

import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.util.HttpResponse
import com.twilio.util.ErrorInfo
import com.twilio.util.ErrorReason
import com.twilio.util.TwilioException
import com.twilio.util.json
import com.twilio.util.toTwilioException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

abstract class BaseCommand<T>(
    private val coroutineScope: CoroutineScope,
    @Suppress("UNUSED_PARAMETER") config: CommandsConfig,
) {

    abstract suspend fun makeRequest(twilsock: Twilsock): T

    /** Runs the command in the scope it was made with, so that closing that scope cancels it; a failed
     *  command fails only its caller, not the scope. */
    suspend fun execute(twilsock: Twilsock): T {
        val supervisor = SupervisorJob(coroutineScope.coroutineContext[Job])
        try {
            return coroutineScope.async(supervisor) { makeRequest(twilsock) }.await()
        } finally {
            supervisor.complete()
        }
    }

    fun generateHeaders(): Map<String, String> = mapOf("Content-Type" to "application/json")

    /** Reads an error body `{"status": .., "code": .., "message": ..}`; what it lacks comes from the response. */
    fun parseError(response: HttpResponse, reason: ErrorReason): ErrorInfo {
        val body = runCatching { json.parseToJsonElement(response.payload).jsonObject }.getOrNull()
        return ErrorInfo(
            reason = reason,
            status = body?.get("status")?.jsonPrimitive?.intOrNull ?: response.statusCode,
            code = body?.get("code")?.jsonPrimitive?.intOrNull ?: 0,
            message = body?.get("message")?.jsonPrimitive?.content ?: response.status,
        )
    }

    inline fun <reified R> HttpResponse.parseResponse(): R {
        when (statusCode) {
            200, 201, 204 -> Unit
            429, 502, 503, 504 -> throw TwilioException(parseError(this, ErrorReason.CommandRecoverableError))
            else -> throw TwilioException(parseError(this, ErrorReason.CommandPermanentError))
        }
        if (R::class == Unit::class) {
            return Unit as R
        }
        return runCatching { json.decodeFromString<R>(payload) }
            .getOrElse { throw it.toTwilioException(ErrorReason.CannotParse) }
    }
}
