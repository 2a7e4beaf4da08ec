/*
 * Logs each subscription count that a document reports, together with the document's sid, at debug
 * level.
 */
package com.twilio.sync.entities

import com.twilio.util.getLogger

internal class SyncDocumentImplLogSubscriptionCountClosure(
    private val syncDocument: SyncDocumentImpl
) : suspend (Int) -> Unit {
    override suspend fun invoke(subscriptionCount: Int) {
        with(syncDocument.getLogger()) {
            // This check runs first so the message, which reads the current metadata, is only
            // built when debug output is on.
            if (isDebugEnabled) {
                d(
                    "events.subscriptionCount: " +
                            "$subscriptionCount; sid: " +
                            syncDocument.metadata.sid,
                    null
                )
            }
        }
    }
}
