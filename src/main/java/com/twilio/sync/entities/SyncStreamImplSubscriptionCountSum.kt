@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.twilio.sync.entities

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/**
 * Combines the given flows and emits the sum of their latest values whenever any of them emits.
 */
internal class SyncStreamImplSubscriptionCountSum(
    private val flows: Array<out Flow<Int>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        collector.combineInternal(flows, SyncStreamImplSubscriptionCountArrayFactory(flows)) { latest ->
            emit(latest.sum())
        }
    }
}
