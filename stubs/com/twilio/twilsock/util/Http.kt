// Stand-in for the outside socket-transport library: the HTTP-shaped request and response that the
// transport carries between the operations and the service.
package com.twilio.twilsock.util

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

enum class HttpMethod { GET, POST, DELETE }

/** [url] may carry a query string (`?a=1&b=2`). */
data class HttpRequest(
    val url: String,
    val method: HttpMethod = HttpMethod.GET,
    val headers: Map<String, String> = emptyMap(),
    val timeout: Duration = 10.seconds,
    val payload: String = "",
)

data class HttpResponse(
    val statusCode: Int,
    val status: String = "",
    val payload: String = "",
    val headers: Map<String, String> = emptyMap(),
)
