/*
 * Wraps one Twilsock built from the constructor's token, metadata and certificates. Its state is
 * mapped to ConnectionState each time it is read. Its observer callbacks are turned into calls on
 * a single listener: state changes go straight from lambdas, while fatal error and token events go
 * through small listener classes that call back into the notify methods. The listener is volatile
 * and starts null, so events that arrive before setListener are dropped. A token update goes to
 * the Twilsock first, and the token property changes only after that call returns.
 */
package com.twilio.sync.twilsock

import com.twilio.sync.SyncClient.ConnectionState
import com.twilio.sync.SyncClient.SyncClientListener
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.client.TwilsockState
import com.twilio.twilsock.util.ClientMetadata
import com.twilio.util.ErrorInfo
import com.twilio.util.logger
import kotlinx.coroutines.CoroutineScope

/**
 * The Java client's link to the transport: creates the [Twilsock] (with the CA store the Java client read)
 * that the core is given, keeps the token the Java client pushes, and forwards the transport's callbacks
 * to the Java client's listener.
 */
internal class TwilsockWrapper(
    coroutineScope: CoroutineScope,
    token: String,
    clientMetadata: ClientMetadata,
    certificates: String,
) {
    /**
     * Volatile so that readers on other threads see the value stored by the last completed
     * updateToken.
     */
    @Volatile
    var token: String = token
        private set

    val twilsock = Twilsock(coroutineScope, token, clientMetadata, certificates = certificates)

    @Volatile
    private var listener: SyncClientListener? = null

    /**
     * Read fresh from the Twilsock's state flow on every access and never cached, so it can differ
     * between two reads.
     */
    val connectionState: ConnectionState get() = twilsock.state.value.toConnectionState()

    init {
        twilsock.addObserver {
            // Each lambda reads listener at the moment it fires, so a listener set after
            // construction still receives every later state change.
            onConnecting = { listener?.onConnectionStateChanged(ConnectionState.CONNECTING) }
            onConnected = { listener?.onConnectionStateChanged(ConnectionState.CONNECTED) }
            onDisconnected = { listener?.onConnectionStateChanged(ConnectionState.DISCONNECTED) }
            onFatalError = TwilsockWrapperFatalErrorListener(this@TwilsockWrapper)
            onTokenAboutToExpire = TwilsockWrapperTokenAboutToExpireListener(this@TwilsockWrapper)
            onTokenExpired = TwilsockWrapperTokenExpiredListener(this@TwilsockWrapper)
        }
    }

    fun setListener(listener: SyncClientListener) {
        this.listener = listener
    }

    fun notifyFatalError(errorInfo: ErrorInfo) {
        logger.e("Transport error: $errorInfo")
        // The ErrorInfo itself only goes to the log; the listener is told whatever state the
        // Twilsock holds when this runs.
        listener?.onConnectionStateChanged(connectionState)
    }

    fun notifyTokenAboutToExpire() {
        listener?.onTokenAboutToExpire()
    }

    fun notifyTokenExpired() {
        listener?.onTokenExpired()
    }

    suspend fun updateToken(token: String) {
        // If this call throws, the stored token keeps its old value, because the assignment below
        // is never reached.
        twilsock.updateToken(token)
        this.token = token
    }

    fun reconnect() = twilsock.reconnect()

    fun disconnect() = twilsock.disconnect()

    /**
     * Maps each of the six transport states to the ConnectionState of the same meaning; the when
     * is exhaustive over TwilsockState.
     */
    private fun TwilsockState.toConnectionState() = when (this) {
        TwilsockState.Disconnected -> ConnectionState.DISCONNECTED
        TwilsockState.Connecting -> ConnectionState.CONNECTING
        TwilsockState.Connected -> ConnectionState.CONNECTED
        TwilsockState.Denied -> ConnectionState.DENIED
        TwilsockState.Error -> ConnectionState.ERROR
        TwilsockState.FatalError -> ConnectionState.FATAL_ERROR
    }
}
