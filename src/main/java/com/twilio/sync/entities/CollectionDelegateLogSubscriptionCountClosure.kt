/*
 * Flow step that logs each new total collector count at debug level, together with the delegate's
 * sid.
 */
package com.twilio.sync.entities

import com.twilio.util.logger

internal class CollectionDelegateLogSubscriptionCountClosure(
    private val delegate: CollectionDelegate
) : suspend (Int) -> Unit {
    override suspend fun invoke(it: Int) {
        delegate.logger.d { "events.subscriptionCount: $it; sid: ${delegate.metadata.sid}" }
    }
}
