/*
 * Coroutine body that stores one collection item by itself. It marks the item bound on both sides,
 * then runs PutBoundedItemAction in a database transaction and returns that result.
 */
package com.twilio.sync.cache

import com.twilio.sync.utils.CollectionItemData
import com.twilio.util.logger
import kotlinx.coroutines.CoroutineScope

internal class PutItemAction(
    private val item: CollectionItemData,
    private val syncCache: SyncCache,
    private val updateMetadataLastEventId: Boolean
) : suspend (CoroutineScope) -> CacheResult<CollectionItemData> {

    override suspend fun invoke(scope: CoroutineScope): CacheResult<CollectionItemData> {
        scope.logger.d { "put: $item" }

        // A lone item is a run of one, so it is both the first and the last item of that run.
        val boundedItem = item.copy(
            isLeftBound = true,
            isRightBound = true
        )

        return syncCache.database.transactionWithResult(
            false,
            PutBoundedItemAction(syncCache, boundedItem, updateMetadataLastEventId)
        )
    }
}
