/*
 * Flow body that collects the metadata flow, hands the first count values to the deferred and
 * emits every later one downstream, with skipped as the running count.
 */
package com.twilio.sync.entities

import com.twilio.sync.utils.CollectionMetadata
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference

internal class CollectionDelegateDropFirstMetadataClosure(
    private val flow: Flow<CollectionMetadata>,
    private val skipped: AtomicReference<Int?>,
    private val count: Int,
    private val deferredFirstMetadata: CompletableDeferred<CollectionMetadata>
) : suspend (FlowCollector<CollectionMetadata>) -> Unit {
    override suspend fun invoke(downstream: FlowCollector<CollectionMetadata>) {
        flow.collect { value ->
            val skippedSoFar = skipped.get() ?: 0
            // A null skipped counts as 0. With count 1, the first value completes the deferred and
            // sets skipped to 1, and later values go downstream; complete takes effect only once.
            if (skippedSoFar < count) {
                skipped.set(skippedSoFar + 1)
                // Dropped values are handed to the deferred instead of downstream
                deferredFirstMetadata.complete(value)
            } else {
                downstream.emit(value)
            }
        }
    }
}
