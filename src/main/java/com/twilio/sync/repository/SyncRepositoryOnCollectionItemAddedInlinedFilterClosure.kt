/*
 * A Flow that restricts upstream CollectionItemData to one collection by wrapping the caller's
 * collector in CollectionItemAddedSidFilterCollector.
 */
package com.twilio.sync.repository

import com.twilio.sync.utils.CollectionItemData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SyncRepositoryOnCollectionItemAddedInlinedFilterClosure(
    private val upstream: Flow<CollectionItemData>,
    private val collectionSid: String
) : Flow<CollectionItemData> {

    override suspend fun collect(collector: FlowCollector<CollectionItemData>) {
        // Each collect starts a fresh upstream collection; matches are emitted in upstream order.
        upstream.collect(CollectionItemAddedSidFilterCollector(collector, collectionSid))
    }
}
