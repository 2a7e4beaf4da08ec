// Stand-in for the outside socket-transport library: the in-process far end of the transport. A Twilsock
// hands every request to its TwilsockService; the service pushes messages back through the
// TwilsockConnection it was handed.
package com.twilio.twilsock.client

import com.twilio.twilsock.util.HttpRequest
import com.twilio.twilsock.util.HttpResponse

interface TwilsockConnection {
    fun deliver(messageType: String, message: String)
}

interface TwilsockService {
    suspend fun handleRequest(connection: TwilsockConnection, request: HttpRequest): HttpResponse

    fun onDisconnected(connection: TwilsockConnection)
}
