/*
 * Implements the list operations over SyncRepository with the collection type fixed to List.
 * Integer list positions are wrapped as CollectionItemId.Index, and repository item data is turned
 * into SyncList.Item through toListItem. Each plain and WithTtl pair shares a private setItem or
 * mutateItem helper; the plain one passes a null ttl. Opening builds a CollectionDelegate and
 * waits for its open() before wrapping it, while queryItems is not suspending and only assembles
 * an iterator.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.CollectionDelegate
import com.twilio.sync.entities.SyncList
import com.twilio.sync.entities.SyncListImpl
import com.twilio.sync.entities.SyncListSynchronizer
import com.twilio.sync.entities.toListItem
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

internal class ListsImpl(
    private val coroutineScope: CoroutineScope,
    private val repository: SyncRepository,
) : Lists {

    /**
     * create, openOrCreate and openExisting differ only in the OpenOptions variant handed to
     * openList.
     */
    override suspend fun create(uniqueName: String?, ttl: Duration): SyncList =
        openList(OpenOptions.CreateNew(uniqueName, ttl))

    override suspend fun openOrCreate(uniqueName: String, ttl: Duration): SyncList =
        openList(OpenOptions.OpenOrCreate(uniqueName, ttl))

    override suspend fun openExisting(sidOrUniqueName: String): SyncList =
        openList(OpenOptions.OpenExisting(sidOrUniqueName))

    override suspend fun setTtl(sidOrUniqueName: String, ttl: Duration) {
        // The list type is fixed, and the sid or unique name is passed unchanged.
        repository.setCollectionTtl(CollectionType.List, sidOrUniqueName, ttl)
    }

    /**
     * The whole list is removed through the generic collection call.
     */
    override suspend fun remove(sidOrUniqueName: String) =
        repository.removeCollection(CollectionType.List, sidOrUniqueName)

    /**
     * The index is wrapped as Index, and useCache is forwarded to let the repository decide
     * whether cached data may answer.
     */
    override suspend fun getListItem(listSidOrUniqueName: String, itemIndex: Long, useCache: Boolean): SyncList.Item =
        repository.getCollectionItemData(
            CollectionType.List, listSidOrUniqueName, CollectionItemId.Index(itemIndex), useCache
        ).toListItem()

    /**
     * No index is given here; the repository adds the item, and the item it returns carries the
     * result.
     */
    override suspend fun addListItem(listSidOrUniqueName: String, itemData: JsonObject): SyncList.Item =
        repository.addListItem(listSidOrUniqueName, itemData, ttl = null).toListItem()

    /**
     * This is the same call as addListItem, but with the given ttl instead of null.
     */
    override suspend fun addListItemWithTtl(
        listSidOrUniqueName: String,
        itemData: JsonObject,
        ttl: Duration
    ): SyncList.Item = repository.addListItem(listSidOrUniqueName, itemData, ttl).toListItem()

    /**
     * This shares setItem with setListItemWithTtl; only the ttl differs.
     */
    override suspend fun setListItem(listSidOrUniqueName: String, itemIndex: Long, itemData: JsonObject): SyncList.Item =
        setItem(listSidOrUniqueName, itemIndex, itemData, ttl = null)

    override suspend fun setListItemWithTtl(
        listSidOrUniqueName: String,
        itemIndex: Long,
        itemData: JsonObject,
        ttl: Duration
    ): SyncList.Item = setItem(listSidOrUniqueName, itemIndex, itemData, ttl)

    /**
     * The mutator receives a JsonObject and may return null; the repository decides how that
     * result is applied.
     */
    override suspend fun mutateListItem(
        listSidOrUniqueName: String,
        itemIndex: Long,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncList.Item = mutateItem(listSidOrUniqueName, itemIndex, ttl = null, mutator)

    override suspend fun mutateListItemWithTtl(
        listSidOrUniqueName: String,
        itemIndex: Long,
        ttl: Duration,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncList.Item = mutateItem(listSidOrUniqueName, itemIndex, ttl, mutator)

    /**
     * The index is wrapped as Index, like the other item calls.
     */
    override suspend fun removeListItem(listSidOrUniqueName: String, itemIndex: Long) =
        repository.removeCollectionItem(CollectionType.List, listSidOrUniqueName, CollectionItemId.Index(itemIndex))

    /**
     * A null startIndex is passed as a null start id. Every page element from the repository
     * source goes through the lambda, which turns it into a SyncList.Item.
     */
    override fun queryItems(
        listSidOrUniqueName: String,
        startIndex: Long?,
        includeStartIndex: Boolean,
        queryOrder: QueryOrder,
        pageSize: Int,
        useCache: Boolean
    ): SyncIterator<SyncList.Item> = SyncIteratorImpl(
        repository.getCollectionItemsData(
            CollectionType.List,
            listSidOrUniqueName,
            startIndex?.let { CollectionItemId.Index(it) },
            includeStartIndex,
            queryOrder,
            pageSize,
            useCache
        )
    ) { it.toListItem() }

    /**
     * This turns the repository result into the returned item with toListItem.
     */
    private suspend fun setItem(sidOrUniqueName: String, index: Long, data: JsonObject, ttl: Duration?) =
        repository.setCollectionItemData(
            CollectionType.List, sidOrUniqueName, CollectionItemId.Index(index), data, ttl
        ).toListItem()

    /**
     * The mutator is passed straight through to mutateCollectionItemData, together with the Index
     * id and the ttl, which may be null.
     */
    private suspend fun mutateItem(
        sidOrUniqueName: String,
        index: Long,
        ttl: Duration?,
        mutator: suspend (JsonObject) -> JsonObject?
    ) = repository.mutateCollectionItemData(
        CollectionType.List, sidOrUniqueName, CollectionItemId.Index(index), ttl, mutator
    ).toListItem()

    /**
     * open() finishes before any wrapper is built, so if it throws, nothing is returned. The
     * opened list is wrapped in SyncListSynchronizer on the same scope.
     */
    private suspend fun openList(options: OpenOptions): SyncList {
        val delegate = CollectionDelegate(coroutineScope, repository, CollectionType.List, options)
        delegate.open()
        return SyncListSynchronizer(coroutineScope, SyncListImpl(delegate))
    }
}
