/*
 * Wraps an upstream flow of collection item data so that collecting it sends every upstream item
 * through a CollectionItemUpdatedSidFilterCollector built from the downstream collector and
 * collectionSid.
 */
package com.twilio.sync.repository

import com.twilio.sync.utils.CollectionItemData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Upstream flow transformer that filters items by [collectionSid].
 */
class SyncRepositoryOnCollectionItemUpdatedInlinedFilterClosure(
    private val upstream: Flow<CollectionItemData>,
    private val collectionSid: String,
) : Flow<CollectionItemData> {
    /**
     * Each collect call starts a new upstream collection with its own wrapping collector and
     * suspends until the upstream completes.
     */
    override suspend fun collect(collector: FlowCollector<CollectionItemData>) =
        upstream.collect(
            CollectionItemUpdatedSidFilterCollector(
                collector,
                collectionSid
            )
        )
}
