// Stand-in for the outside socket-transport library: the client's connection. It connects in-process to
// a TwilsockService, which answers its requests and pushes messages to it. The token is read as a JWT
// (header.payload.signature, base64url JSON payload with `exp` in epoch seconds): a malformed or expired
// token is denied; onTokenAboutToExpire fires 3 minutes before `exp` (at once if less remains) and
// onTokenExpired at `exp`, after which requests are answered 401 until the token is updated.
package com.twilio.twilsock.client

import android.util.Base64
import com.twilio.sync.service.SyncServiceStandIn
import com.twilio.twilsock.util.ClientMetadata
import com.twilio.twilsock.util.HttpRequest
import com.twilio.twilsock.util.HttpResponse
import com.twilio.util.ErrorInfo
import com.twilio.util.ErrorReason
import com.twilio.util.TwilioException
import com.twilio.util.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.minutes

class Twilsock(
    private val coroutineScope: CoroutineScope,
    private var token: String,
    @Suppress("UNUSED_PARAMETER") clientMetadata: ClientMetadata? = null,
    private val service: TwilsockService = SyncServiceStandIn,
    @Suppress("UNUSED_PARAMETER") certificates: String? = null,
) : TwilsockConnection {

    private val _state = MutableStateFlow(TwilsockState.Disconnected)
    val state: StateFlow<TwilsockState> = _state.asStateFlow()

    private val observers = CopyOnWriteArrayList<TwilsockObserver>()
    @Volatile private var messages: Channel<Pair<String, String>>? = null
    private var messagePump: Job? = null
    private var tokenTimers: Job? = null
    @Volatile private var expiresAtMillis = 0L

    fun addObserver(block: TwilsockObserver.() -> Unit): TwilsockObserver =
        TwilsockObserver().apply(block).also { observers += it }

    fun removeObserver(observer: TwilsockObserver) {
        observers -= observer
    }

    @Synchronized
    fun connect() {
        if (_state.value == TwilsockState.Connected || _state.value == TwilsockState.Connecting) return
        _state.value = TwilsockState.Connecting
        observers.forEach { it.onConnecting() }

        val expiresAt = expiryOf(token)
        if (expiresAt == null) {
            _state.value = TwilsockState.Denied
            observers.forEach { it.onFatalError(deniedError(token)) }
            return
        }
        expiresAtMillis = expiresAt
        val channel = Channel<Pair<String, String>>(Channel.UNLIMITED)
        messages = channel
        messagePump = coroutineScope.launch {
            for ((type, message) in channel) observers.forEach { it.onMessageReceived(type, message) }
        }
        _state.value = TwilsockState.Connected
        observers.forEach { it.onConnected() }
        startTokenTimers()
    }

    /** Connects again after a disconnect or a denial; does nothing while connected. */
    fun reconnect() = connect()

    @Synchronized
    fun disconnect() {
        if (_state.value == TwilsockState.Disconnected) return
        val wasConnected = _state.value == TwilsockState.Connected
        _state.value = TwilsockState.Disconnected
        tokenTimers?.cancel()
        messages = null
        messagePump?.cancel()
        if (wasConnected) service.onDisconnected(this)
        observers.forEach { it.onDisconnected("disconnect requested") }
    }

    suspend fun updateToken(token: String) {
        val expiresAt = expiryOf(token) ?: throw TwilioException(deniedError(token))
        synchronized(this) {
            this.token = token
            expiresAtMillis = expiresAt
            if (_state.value == TwilsockState.Connected) startTokenTimers()
        }
    }

    suspend fun sendRequest(request: HttpRequest): HttpResponse {
        if (_state.value != TwilsockState.Connected) {
            throw TwilioException(
                ErrorInfo(ErrorReason.TransportDisconnected, message = "Transport is ${_state.value}")
            )
        }
        if (System.currentTimeMillis() >= expiresAtMillis) {
            return HttpResponse(401, "Unauthorized", """{"status":401,"code":401,"message":"Token expired"}""")
        }
        return withTimeoutOrNull(request.timeout) { service.handleRequest(this@Twilsock, request) }
            ?: throw TwilioException(
                ErrorInfo(ErrorReason.Timeout, message = "No response to ${request.method} ${request.url}")
            )
    }

    /** Called by the service: passes the message to every observer, in the order delivered. */
    override fun deliver(messageType: String, message: String) {
        messages?.trySend(messageType to message)
    }

    private fun startTokenTimers() {
        tokenTimers?.cancel()
        val expiresAt = expiresAtMillis
        tokenTimers = coroutineScope.launch {
            launch {
                delay(expiresAt - aboutToExpireAhead - System.currentTimeMillis())
                observers.forEach { it.onTokenAboutToExpire() }
            }
            delay(expiresAt - System.currentTimeMillis())
            observers.forEach { it.onTokenExpired() }
        }
    }

    private fun deniedError(token: String) = ErrorInfo(
        ErrorReason.Unauthorized,
        status = 401,
        code = 401,
        message = if (readExpiry(token) == null) "Token is malformed" else "Token expired",
    )

    /** Epoch millis at which the token expires, or null when it is malformed or expired already. */
    private fun expiryOf(token: String): Long? =
        readExpiry(token)?.takeIf { it > System.currentTimeMillis() }

    private fun readExpiry(token: String): Long? = runCatching {
        val parts = token.split('.')
        require(parts.size == 3)
        val payload = String(Base64.decode(parts[1], Base64.URL_SAFE), Charsets.UTF_8)
        (json.parseToJsonElement(payload).jsonObject.getValue("exp").jsonPrimitive.double * 1000).toLong()
    }.getOrNull()

    private companion object {
        val aboutToExpireAhead = 3.minutes.inWholeMilliseconds
    }
}
