/*
 * Has the shape of a flow catch handler. A coroutine awaiting deferredFirst gets the flow's
 * failure as its error instead of waiting on. If deferredFirst is already complete, this call
 * changes nothing.
 */
package com.twilio.sync.entities

import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

/**
 * Propagates a metadata flow failure through [deferredFirst].
 */
internal class SyncStreamImplMetadataErrorClosure(
    private val deferredFirst: CompletableDeferred<StreamCacheMetadata>,
) : suspend (FlowCollector<StreamCacheMetadata>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<StreamCacheMetadata>, cause: Throwable) {
        deferredFirst.completeExceptionally(cause)
    }
}
