/*
 * Splits a flow of document metadata into a first part and the rest: the first values go to a
 * CompletableDeferred, and the later ones are re-emitted. It takes the downstream collector, so it
 * fits as the body of a flow builder.
 */
package com.twilio.sync.entities

import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference

internal class SyncDocumentImplDropFirstMetadataClosure(
    private val sourceFlow: Flow<DocumentCacheMetadata>,
    private val skipped: AtomicReference<Int?>,
    private val count: Int,
    private val deferredFirstMetadata: CompletableDeferred<DocumentCacheMetadata>
) : suspend (FlowCollector<DocumentCacheMetadata>) -> Unit {
    // The first `count` values are not forwarded; they complete the deferred first metadata instead.
    override suspend fun invoke(flowCollector: FlowCollector<DocumentCacheMetadata>) {
        sourceFlow.collect { value ->
            if (skipped.get()!! < count) {
                skipped.set(skipped.get()!! + 1)
                deferredFirstMetadata.complete(value)
            } else {
                flowCollector.emit(value)
            }
        }
    }
}
