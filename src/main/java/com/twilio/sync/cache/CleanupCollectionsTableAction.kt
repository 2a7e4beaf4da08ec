/*
 * Transaction body that trims one collection metadata table. It counts the rows of collectionType.
 * When there are rows, it asks for a computed number of them to be cleaned up from
 * cleanupCollectionType's table. It returns false when the table was empty and true otherwise;
 * SyncCache's cleanupCollectionsTable hands that result back to its caller.
 */
package com.twilio.sync.cache

import com.squareup.sqldelight.TransactionWithReturn
import com.twilio.sync.cache.persistent.getCollectionMetadataQueries
import com.twilio.sync.utils.CollectionType
import com.twilio.util.logger
import kotlin.math.max

internal class CleanupCollectionsTableAction(
    private val syncCache: SyncCache,
    private val collectionType: CollectionType,
    cleanupSyncCache: SyncCache,
    private val cleanupCollectionType: CollectionType
) : (TransactionWithReturn<Boolean>) -> Boolean {

    override fun invoke(transaction: TransactionWithReturn<Boolean>): Boolean {
        val logger = transaction.logger
        val count = getCollectionMetadataQueries(syncCache.database).selectCount(collectionType).executeAsOne()
        if (count == 0L) {
            if (logger.isDebugEnabled) {
                logger.d("cleanupTable: Table is empty, nothing to cleanup", null)
            }
            return false
        }

        // Remove half of the rows, but never fewer than 100
        val countToClear: Long = max(100L, count / 2)
        if (logger.isDebugEnabled) {
            logger.d("cleanupWithLimit: $countToClear; count = $count", null)
        }

        // With count 1000 this asks for 500 rows; with count 50 it asks for 100, more than the
        // table holds.
        getCollectionMetadataQueries(syncCache.database).cleanupWithLimit(cleanupCollectionType, countToClear)
        return true
    }
}
