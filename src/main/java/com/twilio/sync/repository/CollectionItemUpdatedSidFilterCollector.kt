/*
 * Relays each value whose collectionSid equals the configured sid to the downstream collector and
 * silently ignores every other value.
 */
package com.twilio.sync.repository

import com.twilio.sync.utils.CollectionItemData

import kotlinx.coroutines.flow.FlowCollector

internal class CollectionItemUpdatedSidFilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val collectionSid: String
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The cast throws ClassCastException for anything other than CollectionItemData, stopping
        // the collection.
        val itemData = value as CollectionItemData
        if (itemData.collectionSid == collectionSid) {
            downstream.emit(value)
        }
    }
}
