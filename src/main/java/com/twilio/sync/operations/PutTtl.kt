package com.twilio.sync.operations

import kotlin.time.Duration
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/** Puts "ttl" in whole seconds; [Duration.INFINITE] is sent as 0 (no expiry). */
internal fun JsonObjectBuilder.putTtl(ttl: Duration) {
    put("ttl", if (ttl == Duration.INFINITE) 0L else ttl.inWholeSeconds)
}
