/*
 * Subscribes the document while the count is above zero, and unsubscribes it at zero or below.
 */
package com.twilio.sync.entities

internal class SyncDocumentImplSubscriptionCountChangedClosure(
    private val syncDocument: SyncDocumentImpl
) : suspend (Int) -> Unit {
    override suspend fun invoke(subscriptionCount: Int) {
        if (subscriptionCount > 0) {
            syncDocument.subscribe()
        } else {
            syncDocument.unsubscribe()
        }
    }
}
