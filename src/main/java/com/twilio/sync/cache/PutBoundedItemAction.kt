/*
 * Stores one already bounded collection item through cache.putInternal, passing along
 * updateMetadataLastEventId, and returns its CacheResult as the result of a transaction.
 */
package com.twilio.sync.cache

import com.squareup.sqldelight.TransactionWithReturn
import com.twilio.sync.utils.CollectionItemData

internal class PutBoundedItemAction(
    private val cache: SyncCache,
    private val boundedItem: CollectionItemData,
    private val updateMetadataLastEventId: Boolean
) : (TransactionWithReturn<CacheResult<CollectionItemData>>) -> CacheResult<CollectionItemData> {
    override fun invoke(transaction: TransactionWithReturn<CacheResult<CollectionItemData>>):
        CacheResult<CollectionItemData> {
        return cache.putInternal(boundedItem, updateMetadataLastEventId)
    }
}
