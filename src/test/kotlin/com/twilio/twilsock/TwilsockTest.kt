package com.twilio.twilsock

import android.util.Base64
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.client.TwilsockConnection
import com.twilio.twilsock.client.TwilsockService
import com.twilio.twilsock.client.TwilsockState
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpRequest
import com.twilio.twilsock.util.HttpResponse
import com.twilio.util.ErrorInfo
import com.twilio.util.ErrorReason
import com.twilio.util.TwilioException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwilsockTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val service = FakeService()

    @After fun tearDown() = scope.cancel()

    private fun token(inSeconds: Double): String {
        val exp = System.currentTimeMillis() / 1000.0 + inSeconds
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        return "e30." + Base64.encodeToString("{\"exp\": $exp}".toByteArray(), flags) + ".sig"
    }

    private class FakeService : TwilsockService {
        var disconnects = 0
        override suspend fun handleRequest(connection: TwilsockConnection, request: HttpRequest): HttpResponse {
            connection.deliver("first", request.url)
            connection.deliver("second", request.url)
            return HttpResponse(200, payload = """{"url": "${request.url}"}""")
        }
        override fun onDisconnected(connection: TwilsockConnection) { disconnects++ }
    }

    private class GetCommand(scope: CoroutineScope, private val url: String = "") :
        BaseCommand<JsonObject>(scope, CommandsConfig()) {
        override suspend fun makeRequest(twilsock: Twilsock): JsonObject =
            twilsock.sendRequest(HttpRequest(url, headers = generateHeaders())).parseResponse()
    }

    @Test fun connectSendsRequestsAndDeliversPushedMessagesInOrder() = runBlocking {
        val twilsock = Twilsock(scope, token(3600.0), service = service)
        val received = mutableListOf<String>()
        val twoMessages = CompletableDeferred<Unit>()
        var connected = 0
        twilsock.addObserver {
            onConnected = { connected++ }
            onMessageReceived = { type, message ->
                received += "$type $message"
                if (received.size == 2) twoMessages.complete(Unit)
            }
        }
        twilsock.connect()
        assertEquals(TwilsockState.Connected, twilsock.state.value)

        val url = "https://host/v3/Documents/a"
        assertEquals(url, GetCommand(scope, url).execute(twilsock)["url"]!!.jsonPrimitive.content)
        withTimeout(2000) { twoMessages.await() }
        assertEquals(listOf("first $url", "second $url"), received)

        twilsock.disconnect()
        assertEquals(1, service.disconnects)
        val e = assertThrows(TwilioException::class.java) { runBlocking { GetCommand(scope).execute(twilsock) } }
        assertEquals(ErrorReason.TransportDisconnected, e.errorInfo.reason)
        twilsock.reconnect()
        assertEquals(2, connected)
    }

    @Test fun malformedAndExpiredTokensAreDenied() = runBlocking {
        for (bad in listOf("not-a-jwt", "e30.%%%.sig", token(-10.0))) {
            val twilsock = Twilsock(scope, bad, service = service)
            val errors = mutableListOf<ErrorInfo>()
            twilsock.addObserver { onFatalError = { errors += it } }
            twilsock.connect()
            assertEquals(TwilsockState.Denied, twilsock.state.value)
            assertEquals(listOf(ErrorReason.Unauthorized to 401), errors.map { it.reason to it.status })
            assertThrows(TwilioException::class.java) { runBlocking { twilsock.updateToken(bad) } }
        }
    }

    @Test fun tokenTimersFireFromExpAndUpdateTokenResetsThem() = runBlocking {
        val twilsock = Twilsock(scope, token(0.5), service = service)
        val aboutToExpire = CompletableDeferred<Unit>()
        var expired = CompletableDeferred<Unit>()
        twilsock.addObserver {
            onTokenAboutToExpire = { aboutToExpire.complete(Unit) }
            onTokenExpired = { expired.complete(Unit) }
        }
        twilsock.connect()
        withTimeout(1000) { aboutToExpire.await() } // less than 3 minutes left: at once

        twilsock.updateToken(token(3600.0))
        delay(1000)
        assertEquals(false, expired.isCompleted)
        assertEquals(200, twilsock.sendRequest(HttpRequest("https://host/a")).statusCode)

        twilsock.updateToken(token(0.3))
        withTimeout(2000) { expired.await() }
        assertEquals(401, twilsock.sendRequest(HttpRequest("https://host/a")).statusCode)
    }

    @Test fun parseResponseSortsStatusesAndDecodes() {
        fun parse(status: Int, payload: String) = with(GetCommand(scope)) {
            runCatching { HttpResponse(status, "status $status", payload).parseResponse<JsonObject>() }
        }
        assertEquals("1", parse(201, """{"a": 1}""").getOrThrow()["a"].toString())
        with(GetCommand(scope)) { assertEquals(Unit, HttpResponse(204).parseResponse<Unit>()) }

        fun error(status: Int, payload: String) = (parse(status, payload).exceptionOrNull() as TwilioException).errorInfo
        assertEquals(
            ErrorInfo(ErrorReason.CommandPermanentError, 404, 54100, "Not found"),
            error(404, """{"status": 404, "code": 54100, "message": "Not found"}"""),
        )
        assertEquals(ErrorInfo(ErrorReason.CommandRecoverableError, 503, 0, "status 503"), error(503, ""))
        assertEquals(ErrorReason.CommandPermanentError, error(400, "{}").reason)
        assertEquals(ErrorReason.CannotParse, error(200, "not json").reason)
    }
}
