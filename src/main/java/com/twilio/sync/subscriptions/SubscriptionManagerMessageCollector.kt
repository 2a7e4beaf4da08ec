/*
 * A FlowCollector that hands each emitted JsonObject to the manager's handleMessageReceived, in
 * emission order, suspending until that call returns.
 */
package com.twilio.sync.subscriptions

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

internal class SubscriptionManagerMessageCollector(private val manager: SubscriptionManager) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) {
        manager.handleMessageReceived(value)
    }
}
