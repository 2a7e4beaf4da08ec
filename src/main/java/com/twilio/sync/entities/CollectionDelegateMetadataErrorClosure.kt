/*
 * Catch handler that fails the first-metadata deferred with the upstream error and emits nothing;
 * once the deferred has completed, this has no effect and the error just ends the collection.
 */
package com.twilio.sync.entities

import com.twilio.sync.utils.CollectionMetadata
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

internal class CollectionDelegateMetadataErrorClosure(
    private val deferredFirstMetadata: CompletableDeferred<CollectionMetadata>
) : suspend (FlowCollector<CollectionMetadata>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<CollectionMetadata>, cause: Throwable) {
        deferredFirstMetadata.completeExceptionally(cause)
    }
}
