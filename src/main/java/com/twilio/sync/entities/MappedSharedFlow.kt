package com.twilio.sync.entities

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow

/**
 * Shows the values of [source] through [transform]. A collector of this flow is a collector of [source], so it
 * counts in the source's subscriptionCount.
 */
internal class MappedSharedFlow<T, R>(
    private val source: SharedFlow<T>,
    private val transform: (T) -> R,
) : SharedFlow<R> {
    override val replayCache: List<R> get() = source.replayCache.map(transform)

    override suspend fun collect(collector: FlowCollector<R>): Nothing =
        source.collect { collector.emit(transform(it)) }
}
