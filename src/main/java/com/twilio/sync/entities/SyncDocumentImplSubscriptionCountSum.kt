/*
 * Recombines several Int flows through kotlinx.coroutines' internal combineInternal, which only
 * the file-level suppression makes reachable. It emits nothing until each flow has produced a
 * value, then emits again on every change.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.twilio.sync.entities

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

internal class SyncDocumentImplSubscriptionCountSum(
    private val flows: Array<Flow<Int>>
) : Flow<Int> {
    // Emits the sum of the latest values of all flows.
    override suspend fun collect(collector: FlowCollector<Int>) {
        collector.combineInternal(flows, {
            arrayOfNulls<Int>(flows.size)
        }) {
            this.emit(it.sum())
        }
    }
}
