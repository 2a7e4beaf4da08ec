/*
 * Sorts database entries by last-modified instant, oldest first; any element that is not a
 * DatabaseInfo throws ClassCastException.
 */
package com.twilio.sync.cache

import java.util.Comparator

class SyncCacheCleanerClearCacheForOtherAccountsUntilFitMaxSizeInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues((a as DatabaseInfo).lastModified, (b as DatabaseInfo).lastModified)
}
