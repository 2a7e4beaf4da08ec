package com.twilio.sync.cache

import android.content.Context
import com.twilio.sync.cache.persistent.DATABASE_NAME_PREFIX
import com.twilio.util.ApplicationContextHolder
import kotlinx.datetime.Instant

/** Keeps the cache databases within a size: other accounts' databases first, then the current one's tables. */
internal class SyncCacheCleaner(private val context: Context = ApplicationContextHolder.getApplicationContext()) {

    class TableInfo(val rowCount: Long, val cleanup: suspend () -> Boolean)

    /** Deletes the least recently modified databases of other accounts until all fit in [maxSize] bytes. */
    fun clearCacheForOtherAccountsUntilFitMaxSize(currentDatabaseName: String, maxSize: Long) {
        val names = context.databaseList().filter { it.startsWith(DATABASE_NAME_PREFIX) && it.endsWith(".db") }
        var size = names.sumOf { context.getDatabasePath(it).length() }
        val others = names.filter { it != currentDatabaseName }
            .map { DatabaseInfo(it, Instant.fromEpochMilliseconds(context.getDatabasePath(it).lastModified())) }
            .sortedWith(SyncCacheCleanerClearCacheForOtherAccountsUntilFitMaxSizeInlinedSortedByClosure())
        for (database in others) {
            if (size <= maxSize) return
            size -= context.getDatabasePath(database.name).length()
            context.deleteDatabase(database.name)
        }
    }

    /** Cleans up the table with the most rows until the database of [cache] fits in [maxSize] bytes. */
    suspend fun clearTablesUntilFitMaxSize(cache: SyncCache, maxSize: Long) {
        while (cache.size() > maxSize) {
            val largest = cache.tables()
                .sortedWith(SyncCacheCleanerClearTablesUntilFitMaxSizeInlinedSortedByDescendingClosure())
                .first()
            if (!largest.cleanup()) return
            cache.vacuum()
        }
    }
}
