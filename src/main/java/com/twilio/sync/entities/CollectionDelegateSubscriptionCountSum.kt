package com.twilio.sync.entities

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

// Emits the sum of the latest values of all given flows.
internal class CollectionDelegateSubscriptionCountSum(
    private val flows: Array<Flow<Int>>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        combine(*flows) { it.sum() }.collect(collector)
    }
}
