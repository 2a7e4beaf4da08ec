/*
 * Implements the map operations over SyncRepository with the collection type fixed to Map. String
 * keys are wrapped as CollectionItemId.Key, and repository item data is turned into SyncMap.Item
 * through toMapItem. Each plain and WithTtl pair shares a private setItem or mutateItem helper;
 * the plain one passes a null ttl. Opening builds a CollectionDelegate and waits for its open()
 * before wrapping it, while queryItems only assembles an iterator and suspends nowhere.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.CollectionDelegate
import com.twilio.sync.entities.SyncMap
import com.twilio.sync.entities.SyncMapImpl
import com.twilio.sync.entities.toMapItem
import com.twilio.sync.repository.OpenOptions
import com.twilio.sync.repository.SyncRepository
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.CollectionType
import com.twilio.sync.utils.QueryOrder
import com.twilio.sync.utils.SyncIterator
import com.twilio.sync.utils.SyncIteratorImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration

internal class MapsImpl(
    private val coroutineScope: CoroutineScope,
    private val repository: SyncRepository,
) : Maps {

    /**
     * create, openOrCreate and openExisting differ only in the OpenOptions variant handed to
     * openMap.
     */
    override suspend fun create(uniqueName: String?, ttl: Duration): SyncMap =
        openMap(OpenOptions.CreateNew(uniqueName, ttl))

    override suspend fun openOrCreate(uniqueName: String, ttl: Duration): SyncMap =
        openMap(OpenOptions.OpenOrCreate(uniqueName, ttl))

    override suspend fun openExisting(sidOrUniqueName: String): SyncMap =
        openMap(OpenOptions.OpenExisting(sidOrUniqueName))

    /**
     * The map type is fixed, and the sid or unique name is passed unchanged.
     */
    override suspend fun setTtl(sidOrUniqueName: String, ttl: Duration) {
        repository.setCollectionTtl(CollectionType.Map, sidOrUniqueName, ttl)
    }

    override suspend fun remove(sidOrUniqueName: String) =
        repository.removeCollection(CollectionType.Map, sidOrUniqueName)

    /**
     * The key is wrapped as Key, and useCache is forwarded to the repository.
     */
    override suspend fun getMapItem(mapSidOrUniqueName: String, itemKey: String, useCache: Boolean): SyncMap.Item =
        repository.getCollectionItemData(
            CollectionType.Map, mapSidOrUniqueName, CollectionItemId.Key(itemKey), useCache
        ).toMapItem()

    /**
     * This shares setItem with setMapItemWithTtl; only the ttl differs.
     */
    override suspend fun setMapItem(mapSidOrUniqueName: String, itemKey: String, itemData: JsonObject): SyncMap.Item =
        setItem(mapSidOrUniqueName, itemKey, itemData, ttl = null)

    override suspend fun setMapItemWithTtl(
        mapSidOrUniqueName: String,
        itemKey: String,
        itemData: JsonObject,
        ttl: Duration
    ): SyncMap.Item = setItem(mapSidOrUniqueName, itemKey, itemData, ttl)

    /**
     * The mutator receives a JsonObject and may return null; the repository decides how that
     * result is applied.
     */
    override suspend fun mutateMapItem(
        mapSidOrUniqueName: String,
        itemKey: String,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncMap.Item = mutateItem(mapSidOrUniqueName, itemKey, ttl = null, mutator)

    override suspend fun mutateMapItemWithTtl(
        mapSidOrUniqueName: String,
        itemKey: String,
        ttl: Duration,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncMap.Item = mutateItem(mapSidOrUniqueName, itemKey, ttl, mutator)

    /**
     * The key is wrapped as Key, like the other item calls.
     */
    override suspend fun removeMapItem(mapSidOrUniqueName: String, itemKey: String) =
        repository.removeCollectionItem(CollectionType.Map, mapSidOrUniqueName, CollectionItemId.Key(itemKey))

    /**
     * A null startKey is passed as a null start id. Every element from the repository source goes
     * through the lambda, which turns it into a SyncMap.Item.
     */
    override fun queryItems(
        mapSidOrUniqueName: String,
        startKey: String?,
        includeStartKey: Boolean,
        queryOrder: QueryOrder,
        pageSize: Int,
        useCache: Boolean
    ): SyncIterator<SyncMap.Item> = SyncIteratorImpl(
        repository.getCollectionItemsData(
            CollectionType.Map,
            mapSidOrUniqueName,
            startKey?.let { CollectionItemId.Key(it) },
            includeStartKey,
            queryOrder,
            pageSize,
            useCache
        )
    ) { it.toMapItem() }

    /**
     * This turns the repository result into the returned item with toMapItem.
     */
    private suspend fun setItem(sidOrUniqueName: String, key: String, data: JsonObject, ttl: Duration?) =
        repository.setCollectionItemData(
            CollectionType.Map, sidOrUniqueName, CollectionItemId.Key(key), data, ttl
        ).toMapItem()

    /**
     * The mutator is passed straight through, together with the Key id and the ttl, which may be
     * null.
     */
    private suspend fun mutateItem(
        sidOrUniqueName: String,
        key: String,
        ttl: Duration?,
        mutator: suspend (JsonObject) -> JsonObject?
    ) = repository.mutateCollectionItemData(
        CollectionType.Map, sidOrUniqueName, CollectionItemId.Key(key), ttl, mutator
    ).toMapItem()

    /**
     * open() finishes before the map is built, so if it throws, nothing is returned.
     */
    private suspend fun openMap(options: OpenOptions): SyncMap {
        val delegate = CollectionDelegate(coroutineScope, repository, CollectionType.Map, options)
        delegate.open()
        // The opened delegate is wrapped in SyncMapImpl and returned.
        return SyncMapImpl(delegate)
    }
}
