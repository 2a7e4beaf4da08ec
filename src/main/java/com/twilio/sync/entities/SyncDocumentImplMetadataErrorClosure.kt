/*
 * Has the shape of a flow catch handler. A failure of the metadata flow completes the pending
 * first-metadata deferred exceptionally, so its awaiter receives that error. If the deferred
 * already holds a value, nothing changes.
 */
package com.twilio.sync.entities

import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

internal class SyncDocumentImplMetadataErrorClosure(
    private val deferredFirstMetadata: CompletableDeferred<DocumentCacheMetadata>
) : suspend (FlowCollector<DocumentCacheMetadata>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<DocumentCacheMetadata>, cause: Throwable) {
        deferredFirstMetadata.completeExceptionally(cause)
    }
}
