package com.twilio.sync.cache

import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.runtime.coroutines.asFlow
import com.squareup.sqldelight.runtime.coroutines.mapToOneOrNull
import com.twilio.sync.cache.persistent.SyncDatabase
import com.twilio.sync.cache.persistent.createSyncDatabase
import com.twilio.sync.cache.persistent.getCollectionItemDataQueries
import com.twilio.sync.cache.persistent.getCollectionMetadataQueries
import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata
import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.CollectionMetadata
import com.twilio.sync.utils.CollectionType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant

/**
 * The local store of documents, lists, maps, streams, collection items and links. Writes keep what
 * has the newest event id; metadata flows emit the stored row (null when absent) and each change.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class SyncCache(
    private val driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
) {
    val database: SyncDatabase = createSyncDatabase(driver)

    fun close() = driver.close()

    // Documents

    fun getDocumentMetadataBySid(sid: String): Flow<DocumentCacheMetadata?> =
        database.documentMetadataQueries.selectBySid(sid).asFlow().mapToOneOrNull(dispatcher)
            .distinctUntilChangedBy(SyncCacheGetDocumentMetadataBySidClosure)

    fun getDocumentMetadataByUniqueName(uniqueName: String): Flow<DocumentCacheMetadata?> =
        database.documentMetadataQueries.selectByUniqueName(uniqueName).asFlow().mapToOneOrNull(dispatcher)
            .distinctUntilChangedBy(SyncCacheGetDocumentMetadataByUniqueNameClosure)

    /** Stores [metadata] unless the stored one is as new; returns what is stored. */
    suspend fun putDocumentMetadata(metadata: DocumentCacheMetadata): DocumentCacheMetadata = withContext(dispatcher) {
        database.transactionWithResult(false, PutDocumentMetadataAction(this@SyncCache, metadata))
    }

    /** Applies [patch] when it is newer than the stored document; null when the document isn't cached. */
    suspend fun updateDocumentMetadata(patch: DocumentCacheMetadataPatch): DocumentCacheMetadata? =
        withContext(dispatcher, UpdateDocumentMetadataAction(patch, this))

    suspend fun deleteDocumentBySidOrUniqueName(sidOrUniqueName: String) = withContext(dispatcher) {
        database.documentMetadataQueries.deleteBySidOrUniqueName(sidOrUniqueName)
    }

    // Streams

    fun getStreamMetadataBySid(sid: String): Flow<StreamCacheMetadata?> =
        database.streamMetadataQueries.selectBySid(sid).asFlow().mapToOneOrNull(dispatcher).distinctUntilChanged()

    fun getStreamMetadataByUniqueName(uniqueName: String): Flow<StreamCacheMetadata?> =
        database.streamMetadataQueries.selectByUniqueName(uniqueName).asFlow().mapToOneOrNull(dispatcher)
            .distinctUntilChanged()

    suspend fun putStreamMetadata(metadata: StreamCacheMetadata) = withContext(dispatcher) {
        database.streamMetadataQueries.upsert(metadata)
    }

    suspend fun deleteStreamBySidOrUniqueName(sidOrUniqueName: String) = withContext(dispatcher) {
        database.streamMetadataQueries.deleteBySidOrUniqueName(sidOrUniqueName)
    }

    // Lists and maps

    fun getCollectionMetadataBySid(collectionType: CollectionType, sid: String): Flow<CollectionMetadata?> =
        database.getCollectionMetadataQueries().selectBySid(collectionType, sid).asFlow()
            .mapToOneOrNull(dispatcher).distinctUntilChanged()

    fun getCollectionMetadataByUniqueName(collectionType: CollectionType, uniqueName: String): Flow<CollectionMetadata?> =
        database.getCollectionMetadataQueries().selectByUniqueName(collectionType, uniqueName).asFlow()
            .mapToOneOrNull(dispatcher).distinctUntilChanged()

    /** Stores [metadata] unless the stored one is newer, keeping what the cache knows of the items. */
    suspend fun putCollectionMetadata(metadata: CollectionMetadata): CollectionMetadata = withContext(dispatcher) {
        database.transactionWithResult(false, PutCollectionMetadataAction(this@SyncCache, metadata))
    }

    /** Deletes the collection and all its items. */
    suspend fun deleteCollectionBySidOrUniqueName(collectionType: CollectionType, sidOrUniqueName: String) =
        withContext(dispatcher) {
            database.transaction(false, DeleteCollectionBySidOrUniqueNameAction(
                this@SyncCache, collectionType, sidOrUniqueName))
        }

    // Collection items

    suspend fun getCollectionItemData(collectionSid: String, itemId: CollectionItemId): CollectionItemData? =
        withContext(dispatcher) {
            database.getCollectionItemDataQueries().selectOne(collectionSid, itemId).executeAsOneOrNull()
        }

    /** Stores one item, known to be cached alone (bound on both sides). */
    suspend fun put(item: CollectionItemData, updateMetadataLastEventId: Boolean): CacheResult<CollectionItemData> =
        withContext(dispatcher, PutItemAction(item, this, updateMetadataLastEventId))

    /**
     * Stores a page of consecutive items given in ascending id order: the first is left bound, the last
     * right bound. Sets the collection's isEmpty, and its first / last item id when [beginId] / [endId]
     * are given.
     */
    suspend fun put(
        collectionType: CollectionType,
        collectionSid: String,
        items: List<CollectionItemData>,
        beginId: CollectionItemId?,
        endId: CollectionItemId?,
        isCollectionEmpty: Boolean,
        updateMetadataLastEventId: Boolean,
    ): List<CacheResult<CollectionItemData>> = withContext(dispatcher) {
        putAction(this@SyncCache, items, collectionSid, beginId, endId, collectionType, isCollectionEmpty,
            updateMetadataLastEventId)
    }

    /** The cached item after [itemId] (the first item when null), or null when the cache can't tell it. */
    suspend fun getNextCollectionItemData(
        collectionType: CollectionType,
        collectionSid: String,
        itemId: CollectionItemId?,
    ): CollectionItemData? = withContext(dispatcher) {
        database.transactionWithResult(false,
            GetNextCollectionItemDataAction(itemId, this@SyncCache, collectionType, collectionSid))
    }

    /** The cached item before [itemId] (the last item when null), or null when the cache can't tell it. */
    suspend fun getPrevCollectionItemData(
        collectionType: CollectionType,
        collectionSid: String,
        itemId: CollectionItemId?,
    ): CollectionItemData? = withContext(dispatcher) {
        database.transactionWithResult(false,
            GetPrevCollectionItemDataAction(itemId, this@SyncCache, collectionType, collectionSid))
    }

    /** Keeps the item's row marked as deleted (a placeholder row when it wasn't cached: NotModified). */
    suspend fun deleteCollectionItem(
        collectionSid: String,
        itemId: CollectionItemId,
        dateUpdated: Instant,
        eventId: Long,
        updateMetadataLastEventId: Boolean,
    ): CacheResult<CollectionItemData> = withContext(dispatcher) {
        database.transactionWithResult(false, DeleteCollectionItemAction(
            this@SyncCache, collectionSid, itemId, dateUpdated, eventId, updateMetadataLastEventId))
    }

    /** Stores [item] unless the stored one is newer; runs inside the caller's transaction. */
    internal fun putInternal(item: CollectionItemData, updateMetadataLastEventId: Boolean): CacheResult<CollectionItemData> {
        val itemQueries = database.getCollectionItemDataQueries()
        val metadataQueries = database.getCollectionMetadataQueries()
        val current = itemQueries.selectOne(item.collectionSid, item.itemId).executeAsOneOrNull()

        // Two puts of one item: it stays bound on a side only if both say so.
        val merged = if (current == null) item else item.copy(
            isLeftBound = item.isLeftBound && current.isLeftBound,
            isRightBound = item.isRightBound && current.isRightBound,
        )

        if (current != null && current.lastEventId >= item.lastEventId) {
            val rebound = current.copy(isLeftBound = merged.isLeftBound, isRightBound = merged.isRightBound)
            if (rebound != current) itemQueries.upsert(rebound)
            return CacheResult.NotModified(rebound)
        }

        itemQueries.upsert(merged)

        val collectionType = item.itemId.collectionType
        val wasPresent = current != null && !current.isDeleted
        val result = when {
            merged.isDeleted && wasPresent -> {
                metadataQueries.resetBoundIdsEqual(item.collectionSid, item.itemId)
                metadataQueries.updateIsEmpty(collectionType, item.collectionSid, null)
                CacheResult.Removed(merged)
            }
            merged.isDeleted -> CacheResult.NotModified(merged)
            wasPresent -> CacheResult.Updated(merged, current!!)
            else -> {
                metadataQueries.resetBoundIdsOutside(item.collectionSid, item.itemId)
                metadataQueries.updateIsEmpty(collectionType, item.collectionSid, false)
                CacheResult.Added(merged)
            }
        }

        if (updateMetadataLastEventId) {
            metadataQueries.updateLastEventIdIfNewer(collectionType, item.collectionSid, item.lastEventId)
            metadataQueries.updateDateUpdatedIfLater(collectionType, item.collectionSid, item.dateUpdated)
        }
        return result
    }

    // Cleanup: each removes half of the table's oldest rows (at least 100); false when it was empty.

    suspend fun cleanupDocumentsTable(): Boolean = withContext(dispatcher) {
        database.transactionWithResult(false,
            CleanupDocumentsTableAction(this@SyncCache, this@SyncCache))
    }

    suspend fun cleanupStreamsTable(): Boolean = withContext(dispatcher) {
        database.transactionWithResult(false,
            CleanupStreamsTableAction(this@SyncCache, this@SyncCache))
    }

    /** Also removes the items of the collections it removes. */
    suspend fun cleanupCollectionsTable(collectionType: CollectionType): Boolean = withContext(dispatcher) {
        database.transactionWithResult(false, CleanupCollectionsTableAction(
            this@SyncCache, collectionType, this@SyncCache, collectionType))
    }

    internal suspend fun tables(): List<SyncCacheCleaner.TableInfo> = withContext(dispatcher) {
        listOf(
            SyncCacheCleaner.TableInfo(database.documentMetadataQueries.selectCount().executeAsOne(),
                ::cleanupDocumentsTable),
            SyncCacheCleaner.TableInfo(database.streamMetadataQueries.selectCount().executeAsOne(),
                ::cleanupStreamsTable),
            SyncCacheCleaner.TableInfo(database.listMetadataQueries.selectCount().executeAsOne()) {
                cleanupCollectionsTable(CollectionType.List)
            },
            SyncCacheCleaner.TableInfo(database.mapMetadataQueries.selectCount().executeAsOne()) {
                cleanupCollectionsTable(CollectionType.Map)
            },
        )
    }

    /** Bytes the database takes. */
    internal suspend fun size(): Long = withContext(dispatcher) {
        pragma("page_count") * pragma("page_size")
    }

    internal suspend fun vacuum() = withContext(dispatcher) { database.vacuumQueries.vacuum() }

    private fun pragma(name: String): Long = driver.executeQuery(null, "PRAGMA $name", 0).use {
        it.next()
        it.getLong(0)!!
    }
}
