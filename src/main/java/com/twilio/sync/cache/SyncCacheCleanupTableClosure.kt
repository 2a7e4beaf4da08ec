/*
 * Trims a cache table by one step inside a SQLDelight transaction. It counts rows with selectCount
 * and, unless the table is empty, passes a deletion limit to cleanupWithLimit. It returns true
 * only when it asked for a cleanup.
 */
package com.twilio.sync.cache

import com.squareup.sqldelight.TransactionWithReturn
import com.twilio.util.logger
import kotlin.math.max

internal class SyncCacheCleanupTableClosure(
        private val selectCount: () -> Long,
        private val cleanupWithLimit: (Long) -> Unit
) : (TransactionWithReturn<Boolean>) -> Boolean {

    override fun invoke(transaction: TransactionWithReturn<Boolean>): Boolean {
        val logger = transaction.logger
        val count = selectCount()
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

        // For a count of 150, half is 75, so the limit is 100. For 1000, the limit is 500.
        cleanupWithLimit(countToClear)
        return true
    }
}
