/*
 * Used by SyncStreamImpl.open as the body of its flow builder, to split the stream's metadata into
 * the first value that open awaits and later updates.
 */
package com.twilio.sync.entities

import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Drops the first [count] metadata emissions, completing [deferredFirst] with each dropped one,
 * and forwards the rest to the collector.
 */
internal class SyncStreamImplDropFirstMetadataClosure(
    private val source: Flow<StreamCacheMetadata>,
    private val skipped: AtomicReference<Int?>,
    private val count: Int,
    private val deferredFirst: CompletableDeferred<StreamCacheMetadata>,
) : suspend (FlowCollector<StreamCacheMetadata>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<StreamCacheMetadata>) {
        source.collect { value ->
            if (skipped.get()!! < count) {
                skipped.set(skipped.get()!! + 1)
                deferredFirst.complete(value)
                return@collect
            }

            collector.emit(value)
        }
    }
}
