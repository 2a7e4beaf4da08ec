// Stand-in for the outside socket-transport library: the transport's states and the callbacks its users
// register (connected = connect finished, fatal error = connect error).
package com.twilio.twilsock.client

import com.twilio.util.ErrorInfo

enum class TwilsockState { Disconnected, Connecting, Connected, Denied, Error, FatalError }

class TwilsockObserver {
    var onConnecting: () -> Unit = {}
    var onConnected: () -> Unit = {}
    var onDisconnected: (reason: String) -> Unit = {}
    var onFatalError: (ErrorInfo) -> Unit = {}
    var onTokenAboutToExpire: () -> Unit = {}
    var onTokenExpired: () -> Unit = {}
    var onMessageReceived: (messageType: String, message: String) -> Unit = { _, _ -> }
}
