// Stand-in for the outside common-utilities library: the shared Json instance the code decodes
// responses and messages with, and the empty JSON object helper.
package com.twilio.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

val json = Json {
    ignoreUnknownKeys = true
}

fun emptyJsonObject() = JsonObject(emptyMap())
