/*
 * Sorts table entries by row count, largest first.
 */
package com.twilio.sync.cache

import java.util.Comparator

class SyncCacheCleanerClearTablesUntilFitMaxSizeInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues((b as SyncCacheCleaner.TableInfo).rowCount, (a as SyncCacheCleaner.TableInfo).rowCount)
}
