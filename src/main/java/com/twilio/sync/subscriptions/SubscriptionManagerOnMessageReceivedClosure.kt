/*
 * Parses one raw socket message into a JSON object and, on success, emits it into the manager's
 * messagesFlow; input that is not a JSON object is logged and dropped.
 */
package com.twilio.sync.subscriptions

import com.twilio.util.json
import com.twilio.util.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.jsonObject

internal class SubscriptionManagerOnMessageReceivedClosure(
    private val message: String,
    private val manager: SubscriptionManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val parsed = runCatching { json.parseToJsonElement(message).jsonObject }
        if (parsed.isSuccess) {
            manager.messagesFlow.emit(parsed.getOrThrow())
        }
        parsed.exceptionOrNull()?.let {
            scope.logger.w(it) { "Error parsing message to json object: $message" }
        }
    }
}
