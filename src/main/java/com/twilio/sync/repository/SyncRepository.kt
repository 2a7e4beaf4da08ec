/*
 * Joins the service operations, the local cache and the subscription manager. Every write runs its
 * operation first and only then touches the cache, so a request that throws leaves the cache as it
 * was. Item writes and item events turn the cache's CacheResult into emissions on three shared
 * flows. Open flows read the cache, use fetchOnce to fetch or create the entity on the first null,
 * and end through untilRemoved. URLs come from the [links] templates, filled in by withId and
 * itemUrl.
 */
package com.twilio.sync.repository

import com.twilio.sync.cache.CacheResult
import com.twilio.sync.cache.DocumentCacheMetadataPatch
import com.twilio.sync.cache.SyncCache
import com.twilio.sync.operations.CollectionCreateOperation
import com.twilio.sync.operations.CollectionItemGetOperation
import com.twilio.sync.operations.CollectionItemRemoveOperation
import com.twilio.sync.operations.CollectionItemSetOperation
import com.twilio.sync.operations.CollectionItemsGetOperation
import com.twilio.sync.operations.CollectionItemsPage
import com.twilio.sync.operations.CollectionOpenOperation
import com.twilio.sync.operations.CollectionRemoveOperation
import com.twilio.sync.operations.CollectionUpdateMetadataOperation
import com.twilio.sync.operations.DocumentCreateOperation
import com.twilio.sync.operations.DocumentOpenOperation
import com.twilio.sync.operations.DocumentRemoveOperation
import com.twilio.sync.operations.DocumentUpdateOperation
import com.twilio.sync.operations.ListItemAddOperation
import com.twilio.sync.operations.StreamCreateOperation
import com.twilio.sync.operations.StreamOpenOperation
import com.twilio.sync.operations.StreamPublishMessageOperation
import com.twilio.sync.operations.StreamRemoveOperation
import com.twilio.sync.operations.StreamUpdateMetadataOperation
import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.Links
import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata
import com.twilio.sync.subscriptions.SubscriptionManager
import com.twilio.sync.subscriptions.SubscriptionState
import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.CollectionMetadata
import com.twilio.sync.utils.CollectionType
import com.twilio.sync.utils.QueryOrder
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.util.TwilioException
import com.twilio.util.emptyJsonObject
import com.twilio.util.logger
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The entities as the cache holds them, kept up to date from the service: operations go to the service and
 * their answers into the cache, remote events of the subscribed entities too. The open flows emit an
 * entity's metadata from the cache (fetching it first when nothing is cached), then each change, and
 * complete when the entity is removed.
 *
 * [coroutineScope] must have a SupervisorJob: a failed request fails the caller, not the scope.
 */
internal class SyncRepository(
    private val coroutineScope: CoroutineScope,
    private val cache: SyncCache,
    private val twilsock: Twilsock,
    private val links: Links,
    private val config: CommandsConfig,
    private val subscriptionManager: SubscriptionManager,
) {
    /**
     * map gives a cold flow, so every collection of notifications runs toNotification again for
     * each remote event.
     */
    private val notifications: Flow<Notification> = subscriptionManager.remoteEventsFlow.map { it.toNotification() }

    /**
     * With no replay and an unlimited extra buffer, emit never suspends, so cache writes are not
     * held up by slow collectors. Events emitted while nobody collects are dropped.
     */
    private val collectionItemAdded = MutableSharedFlow<CollectionItemData>(extraBufferCapacity = Channel.UNLIMITED)
    private val collectionItemUpdated = MutableSharedFlow<CollectionItemData>(extraBufferCapacity = Channel.UNLIMITED)
    private val collectionItemRemoved = MutableSharedFlow<CollectionItemData>(extraBufferCapacity = Channel.UNLIMITED)

    init {
        // UNDISPATCHED runs the launch at once, on the constructor's thread, up to its first
        // suspension, so collection starts without waiting for the scope's dispatcher. It runs for
        // as long as [coroutineScope] does.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            notifications.collect(SyncRepositoryNotificationCollector(this@SyncRepository))
        }
    }

    fun subscribe(entitySid: String, entityType: String, lastEventId: Long?): Flow<SubscriptionState> =
        subscriptionManager.subscribe(entitySid, entityType, lastEventId)

    /**
     * Applies one remote event to the cache. Item adds and updates both go through cache.put, and
     * its CacheResult, not the event's kind, decides which item flow fires.
     */
    suspend fun handleRemoteNotification(notification: Notification) {
        try {
            when (notification) {
                is DocumentUpdatedNotification -> with(notification) {
                    cache.updateDocumentMetadata(
                        DocumentCacheMetadataPatch(documentSid, revision, eventId, dateUpdated, dateExpires, data)
                    )
                }
                is DocumentRemovedNotification -> cache.deleteDocumentBySidOrUniqueName(notification.documentSid)
                is CollectionItemAddedNotification, is CollectionItemUpdatedNotification ->
                    emitItemEvent(cache.put((notification as CollectionItemNotification).itemData, true))
                is CollectionItemRemovedNotification -> deleteItemFromCache(notification.itemData)
                is CollectionRemovedNotification ->
                    cache.deleteCollectionBySidOrUniqueName(notification.collectionType, notification.collectionSid)
                is StreamRemovedNotification -> cache.deleteStreamBySidOrUniqueName(notification.streamSid)
                is StreamMessagePublishedNotification -> Unit // see getStreamMessages()
                else -> logger.d { "Skipped $notification" }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the collecting coroutine can still stop. Any other
            // failure is only logged and never reaches the caller.
            throw e
        } catch (t: Throwable) {
            logger.w(t) { "Cannot apply $notification" }
        }
    }

    // Documents

    fun openDocument(options: OpenOptions): Flow<DocumentCacheMetadata> = when (options) {
        is OpenOptions.CreateNew -> createDocument(options)
        is OpenOptions.OpenExisting -> openExistingDocument(options)
        is OpenOptions.OpenOrCreate -> openOrCreateDocument(options)
    }

    /**
     * The create runs each time the flow is collected, not when this is called, so every
     * collection makes another document. The lambda given to untilRemoved never fetches; it only
     * drops nulls.
     */
    fun createDocument(options: OpenOptions.CreateNew): Flow<DocumentCacheMetadata> = flow {
        val metadata = cache.putDocumentMetadata(
            DocumentCreateOperation(coroutineScope, config, links.documents, options.uniqueName, options.ttl)
                .execute(twilsock).toDocumentCacheMetadata()
        )
        emitAll(cache.getDocumentMetadataBySid(metadata.sid).untilRemoved { it == null })
    }

    fun openExistingDocument(options: OpenOptions.OpenExisting): Flow<DocumentCacheMetadata> = flow {
        val isFetching = AtomicReference<Boolean?>(null)
        val sidOrUniqueName = options.sidOrUniqueName
        // The argument may be either a sid or a unique name, so the cache is watched under both
        // keys, and combine emits again whenever either query does.
        val metadata = combine(
            cache.getDocumentMetadataBySid(sidOrUniqueName),
            cache.getDocumentMetadataByUniqueName(sidOrUniqueName),
            SyncRepositoryOpenExistingDocumentFlowClosure()
        )
        // On the first null the document is fetched once and cached, and the lambda returns true
        // so that filterNot drops the null. For example, with nothing cached: null, then a fetch,
        // then the cache emits the metadata, which is passed on. A second null before any value
        // finds isFetching already set and does not fetch again.
        emitAll(metadata.untilRemoved { data ->
            if (data == null) fetchOnce(isFetching) { cache.putDocumentMetadata(fetchDocument(sidOrUniqueName)) }
            data == null
        })
    }

    /**
     * Only the unique-name query is watched, since these options always carry one. isFetching is
     * created per collection and handed to the closure used on nulls.
     */
    fun openOrCreateDocument(options: OpenOptions.OpenOrCreate): Flow<DocumentCacheMetadata> = flow {
        val isFetching = AtomicReference<Boolean?>(null)
        emitAll(
            cache.getDocumentMetadataByUniqueName(options.uniqueName)
                .untilRemoved(SyncRepositoryOpenOrCreateDocumentFetchIfNotCachedClosure(isFetching, this@SyncRepository, options))
        )
    }

    /** Sets the data and / or the TTL of the document (null leaves it as it is). */
    suspend fun updateDocument(sidOrUniqueName: String, data: JsonObject?, ttl: Duration?): DocumentCacheMetadata {
        // The service is called first. If execute throws, the cache is untouched.
        val response = DocumentUpdateOperation(coroutineScope, config, documentUrl(sidOrUniqueName), data, ttl)
            .execute(twilsock)
        // The value returned is whatever putDocumentMetadata gives back for the reply, not the raw
        // reply itself.
        return cache.putDocumentMetadata(response.toDocumentCacheMetadata())
    }

    /** Sets the data [mutator] makes of the current data; a null from [mutator] leaves the document as it is. */
    suspend fun mutateDocument(
        sidOrUniqueName: String,
        ttl: Duration?,
        mutator: suspend (JsonObject) -> JsonObject?
    ): DocumentCacheMetadata {
        // The current data always comes from the service, never from the cache, and is stored, so
        // [mutator] works on the latest document the service returns.
        val current = cache.putDocumentMetadata(fetchDocument(sidOrUniqueName))
        val data = mutator(current.documentData) ?: return current
        // The write goes through updateDocument, so a null [ttl] still keeps the TTL. No revision
        // from the fetch is sent along with it.
        return updateDocument(sidOrUniqueName, data, ttl)
    }

    suspend fun removeDocument(sidOrUniqueName: String) {
        // The cache entry goes only after the service delete returns. A failing delete throws
        // before this point.
        DocumentRemoveOperation(coroutineScope, config, documentUrl(sidOrUniqueName)).execute(twilsock)
        cache.deleteDocumentBySidOrUniqueName(sidOrUniqueName)
    }

    private suspend fun fetchDocument(sidOrUniqueName: String): DocumentCacheMetadata =
        DocumentOpenOperation(coroutineScope, config, documentUrl(sidOrUniqueName)).execute(twilsock)
            .toDocumentCacheMetadata()

    // Lists and maps

    fun openCollection(collectionType: CollectionType, options: OpenOptions): Flow<CollectionMetadata> = when (options) {
        is OpenOptions.CreateNew -> createCollection(collectionType, options)
        is OpenOptions.OpenExisting -> openExistingCollection(collectionType, options)
        is OpenOptions.OpenOrCreate -> openOrCreateCollection(collectionType, options)
    }

    /**
     * As with documents, each collection of this flow creates a new list or map. Its metadata is
     * cached and then watched by sid.
     */
    fun createCollection(collectionType: CollectionType, options: OpenOptions.CreateNew): Flow<CollectionMetadata> = flow {
        val metadata = cache.putCollectionMetadata(
            CollectionCreateOperation(
                coroutineScope, config, collectionType, collectionsUrl(collectionType), options.uniqueName, options.ttl
            ).execute(twilsock)
        )
        emitAll(cache.getCollectionMetadataBySid(collectionType, metadata.sid).untilRemoved { it == null })
    }

    fun openExistingCollection(
        collectionType: CollectionType,
        options: OpenOptions.OpenExisting
    ): Flow<CollectionMetadata> = flow {
        // Follows the same steps as openExistingDocument: watch by sid and by unique name, fetch
        // and cache once on the first null, and end on a null seen after a value.
        val isFetching = AtomicReference<Boolean?>(null)
        val sidOrUniqueName = options.sidOrUniqueName
        val metadata = combine(
            cache.getCollectionMetadataBySid(collectionType, sidOrUniqueName),
            cache.getCollectionMetadataByUniqueName(collectionType, sidOrUniqueName),
            SyncRepositoryOpenExistingCollectionFlowClosure()
        )
        emitAll(metadata.untilRemoved { data ->
            if (data == null) fetchOnce(isFetching) {
                cache.putCollectionMetadata(fetchCollection(collectionType, sidOrUniqueName))
            }
            data == null
        })
    }

    fun openOrCreateCollection(
        collectionType: CollectionType,
        options: OpenOptions.OpenOrCreate
    ): Flow<CollectionMetadata> = flow {
        val isFetching = AtomicReference<Boolean?>(null)
        emitAll(
            cache.getCollectionMetadataByUniqueName(collectionType, options.uniqueName).untilRemoved(
                SyncRepositoryOpenOrCreateCollectionFetchIfNotCachedClosure(isFetching, this@SyncRepository, collectionType, options)
            )
        )
    }

    /**
     * The service's reply is cached, and the cached value is returned.
     */
    suspend fun setCollectionTtl(collectionType: CollectionType, sidOrUniqueName: String, ttl: Duration): CollectionMetadata {
        val url = collectionUrl(collectionType, sidOrUniqueName)
        val metadata = CollectionUpdateMetadataOperation(coroutineScope, config, collectionType, url, ttl).execute(twilsock)
        return cache.putCollectionMetadata(metadata)
    }

    suspend fun removeCollection(collectionType: CollectionType, sidOrUniqueName: String) {
        // The list or map leaves the cache only after the service delete succeeds.
        CollectionRemoveOperation(coroutineScope, config, collectionUrl(collectionType, sidOrUniqueName)).execute(twilsock)
        cache.deleteCollectionBySidOrUniqueName(collectionType, sidOrUniqueName)
    }

    private suspend fun fetchCollection(collectionType: CollectionType, sidOrUniqueName: String): CollectionMetadata =
        CollectionOpenOperation(coroutineScope, config, collectionType, collectionUrl(collectionType, sidOrUniqueName))
            .execute(twilsock)

    // Items

    fun onCollectionItemAdded(collectionSid: String): Flow<CollectionItemData> =
        SyncRepositoryOnCollectionItemAddedInlinedFilterClosure(collectionItemAdded, collectionSid)

    /**
     * Like the added flow, this is built over one of the shared item flows and the collection sid.
     * The shared flows keep no replay, so only events emitted after collection starts arrive.
     */
    fun onCollectionItemUpdated(collectionSid: String): Flow<CollectionItemData> =
        SyncRepositoryOnCollectionItemUpdatedInlinedFilterClosure(collectionItemUpdated, collectionSid)

    fun onCollectionItemRemoved(collectionSid: String): Flow<CollectionItemData> =
        SyncRepositoryOnCollectionItemRemovedInlinedFilterClosure(collectionItemRemoved, collectionSid)

    suspend fun addListItem(listSidOrUniqueName: String, data: JsonObject, ttl: Duration?): CollectionItemData {
        val url = itemsUrl(CollectionType.List, listSidOrUniqueName)
        val item = ListItemAddOperation(coroutineScope, config, url, data, ttl).execute(twilsock)
        // The cache write picks the event: Added fires the added flow, Updated the updated flow,
        // and NotModified nothing. The service's item is returned in every case.
        emitItemEvent(cache.put(item, true))
        return item
    }

    /** The item, from the cache when [useCache] and it is there; a missing item fails with status 404. */
    suspend fun getCollectionItemData(
        collectionType: CollectionType,
        sidOrUniqueName: String,
        itemId: CollectionItemId,
        useCache: Boolean
    ): CollectionItemData {
        if (useCache) {
            // The cache is tried only when the collection's metadata is cached, because that is
            // how the sid is found from a unique name.
            val collectionSid = cachedCollectionSid(collectionType, sidOrUniqueName)
            val cached = collectionSid?.let { cache.getCollectionItemData(it, itemId) }
            // An item the cache marks as deleted counts as a miss and is fetched from the service.
            if (cached != null && !cached.isDeleted) return cached
        }
        // The URL template is picked by the kind of item id, not by [collectionType]: an Index
        // uses the list item template and a Key the map item template.
        val url = itemUrl(sidOrUniqueName, itemId)
        val item = CollectionItemGetOperation(coroutineScope, config, collectionType, url).execute(twilsock)
        // The fetched item is cached with false as the flag and emits no item event, unlike a
        // write. The data the cache hands back is returned.
        return cache.put(item, false).data
    }

    /** Sets the data and / or the TTL of the item (null leaves it as it is); a map item is created when missing. */
    suspend fun setCollectionItemData(
        collectionType: CollectionType,
        sidOrUniqueName: String,
        itemId: CollectionItemId,
        data: JsonObject?,
        ttl: Duration?
    ): CollectionItemData {
        val url = itemUrl(sidOrUniqueName, itemId)
        val item = CollectionItemSetOperation(coroutineScope, config, collectionType, url, data, ttl).execute(twilsock)
        emitItemEvent(cache.put(item, true))
        return item
    }

    /**
     * Sets the data [mutator] makes of the item's current data (of an empty object for a missing map item);
     * a null from [mutator] leaves the item as it is.
     */
    suspend fun mutateCollectionItemData(
        collectionType: CollectionType,
        sidOrUniqueName: String,
        itemId: CollectionItemId,
        ttl: Duration?,
        mutator: suspend (JsonObject) -> JsonObject?
    ): CollectionItemData {
        // The current item always comes from the service. runCatching holds any failure instead of
        // throwing, so a missing map item can be told apart from other failures.
        val current = runCatching { getCollectionItemData(collectionType, sidOrUniqueName, itemId, useCache = false) }
        val isNewMapItem = collectionType == CollectionType.Map && current.exceptionOrNull().isNotFound()
        // Only a Map with a 404 starts from {}; for a list, or for any other failure, getOrThrow
        // rethrows the fetch error. For example, missing map key "k" gives mutator({}), which
        // returns {"n":1}, and the set then creates the item. A null from the mutator for a
        // missing map item reaches getOrThrow and fails with the 404.
        val data = mutator(if (isNewMapItem) emptyJsonObject() else current.getOrThrow().data)
            ?: return current.getOrThrow()
        return setCollectionItemData(collectionType, sidOrUniqueName, itemId, data, ttl)
    }

    suspend fun removeCollectionItem(collectionType: CollectionType, sidOrUniqueName: String, itemId: CollectionItemId) {
        val url = itemUrl(sidOrUniqueName, itemId)
        // deleteItemFromCache uses the service's reply to the delete, so that reply's date_updated
        // and last_event_id go into the cache.
        val item = CollectionItemRemoveOperation(coroutineScope, config, collectionType, url).execute(twilsock)
        deleteItemFromCache(item)
    }

    /**
     * One page of items from the service, starting at [startId] (the first item in [queryOrder] when null)
     * or at the page [pageToken] tells. The page is kept in the cache.
     */
    suspend fun queryCollectionItems(
        collectionType: CollectionType,
        sidOrUniqueName: String,
        startId: CollectionItemId?,
        includeStartId: Boolean,
        queryOrder: QueryOrder,
        pageSize: Int,
        pageToken: String? = null
    ): CollectionItemsPage {
        val url = itemsUrl(collectionType, sidOrUniqueName)
        // [startId] is dropped whenever a page token is given, because the token alone selects the
        // page.
        val page = CollectionItemsGetOperation(
            coroutineScope, config, collectionType, url, startId.takeIf { pageToken == null }, queryOrder, pageSize, pageToken
        ).execute(twilsock)
        // The page is cached before filtering, so the start item is stored even when it is left
        // out of the result.
        putPage(collectionType, page, queryOrder)
        if (includeStartId || pageToken != null || startId == null) return page
        // The service's from is inclusive, so an exclusive start is done here by filtering.
        // Starting at Index(5) ascending, a reply of 5, 6, 7 becomes 6, 7, so this page can hold
        // one item fewer than pageSize.
        return page.copy(items = page.items.filter { it.itemId != startId })
    }

    /**
     * Every item from [startId] on in [queryOrder]: from the cache as far as it can tell them in order when
     * [useCache], then page by page from the service. A failure closes the channel with it.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun getCollectionItemsData(
        collectionType: CollectionType,
        sidOrUniqueName: String,
        startId: CollectionItemId?,
        includeStartId: Boolean,
        queryOrder: QueryOrder,
        pageSize: Int,
        useCache: Boolean
    ): ReceiveChannel<CollectionItemData> = coroutineScope.produce {
        // from and includeFrom say where the service query will begin; the cache walk moves them
        // past the last cached item it reads.
        var from = startId
        var includeFrom = includeStartId
        val collectionSid = if (useCache) cachedCollectionSid(collectionType, sidOrUniqueName) else null
        if (collectionSid != null) {
            // Steps to the neighbouring cached item in the query's order: the next one when
            // ascending, the previous one when descending. next(null) is how the walk begins when
            // there is no start id.
            suspend fun next(itemId: CollectionItemId?) = when (queryOrder) {
                QueryOrder.Ascending -> cache.getNextCollectionItemData(collectionType, collectionSid, itemId)
                QueryOrder.Descending -> cache.getPrevCollectionItemData(collectionType, collectionSid, itemId)
            }
            // the cache tells the item after another only when it holds that other one
            var item = when (from) {
                // With a start id, the start item must itself be cached. If it is not, item is
                // null, the walk is skipped and the service is asked from the start id.
                null -> next(null)
                else -> cache.getCollectionItemData(collectionSid, from)?.let {
                    // A start item that is deleted, or excluded by includeFrom, is stepped over.
                    if (includeFrom && !it.isDeleted) it else next(it.itemId)
                }
            }
            // Deleted items are not sent but still move from forward. For example, a cache holding
            // 1, 2 (deleted) and 3 in ascending order sends 1 and 3, then leaves from = Index(3)
            // with includeFrom false.
            while (item != null) {
                if (!item.isDeleted) send(item)
                from = item.itemId
                includeFrom = false
                item = next(item.itemId)
            }
        }
        // Whatever the cache could not give comes from the service, starting after the last cached
        // item, or at the start id if the walk read nothing. This page goes through
        // queryCollectionItems, so it is cached and filtered.
        var page = queryCollectionItems(collectionType, sidOrUniqueName, from, includeFrom, queryOrder, pageSize)
        while (true) {
            // produce uses a rendezvous channel by default, so each send waits for the receiver
            // and pages are fetched only as fast as items are read.
            page.items.forEach { send(it) }
            val token = page.nextToken ?: break
            // Pages follow nextToken until it is null. Later pages go by token alone, so the start
            // id and includeStartId passed here are ignored.
            page = queryCollectionItems(collectionType, sidOrUniqueName, null, true, queryOrder, pageSize, token)
        }
    }

    private suspend fun putPage(collectionType: CollectionType, page: CollectionItemsPage, queryOrder: QueryOrder) {
        // An empty page stores nothing, which also keeps first() and last() below from failing.
        if (page.items.isEmpty()) return
        val isAscending = queryOrder == QueryOrder.Ascending
        val items = if (isAscending) page.items else page.items.reversed()
        // a page with nothing before it in its order starts the collection from that end
        val startsCollection = page.prevToken == null
        val endsCollection = page.nextToken == null
        // beginId and endId mark a collection end only when the page reaches it. For a descending
        // page 9, 8, 7 with prevToken null and nextToken set, the items become 7, 8, 9, beginId is
        // null and endId is Index(9).
        cache.put(
            collectionType = collectionType,
            collectionSid = items.first().collectionSid,
            items = items,
            beginId = items.first().itemId.takeIf { if (isAscending) startsCollection else endsCollection },
            endId = items.last().itemId.takeIf { if (isAscending) endsCollection else startsCollection },
            isCollectionEmpty = false,
            updateMetadataLastEventId = false
        )
    }

    /**
     * Reads only what the cache holds now: first() takes each query's current value. The sid is
     * tried before the unique name, and null means neither is cached.
     */
    private suspend fun cachedCollectionSid(collectionType: CollectionType, sidOrUniqueName: String): String? =
        (cache.getCollectionMetadataBySid(collectionType, sidOrUniqueName).first()
            ?: cache.getCollectionMetadataByUniqueName(collectionType, sidOrUniqueName).first())?.sid

    /**
     * Passes the item's dateUpdated and lastEventId, with true as the flag, to the cache's delete,
     * and emits the removed event when the cache reports a removal.
     */
    private suspend fun deleteItemFromCache(item: CollectionItemData) = emitItemEvent(
        cache.deleteCollectionItem(item.collectionSid, item.itemId, item.dateUpdated, item.lastEventId, true)
    )

    /**
     * NotModified emits nothing, so callers only see changes the cache reports.
     */
    private suspend fun emitItemEvent(result: CacheResult<CollectionItemData>) {
        when (result) {
            is CacheResult.Added -> collectionItemAdded.emit(result.data)
            is CacheResult.Updated -> collectionItemUpdated.emit(result.data)
            is CacheResult.Removed -> collectionItemRemoved.emit(result.data)
            is CacheResult.NotModified -> Unit
        }
    }

    // Streams

    fun openStream(options: OpenOptions): Flow<StreamCacheMetadata> = when (options) {
        is OpenOptions.CreateNew -> createStream(options)
        is OpenOptions.OpenExisting -> openExistingStream(options)
        is OpenOptions.OpenOrCreate -> openOrCreateStream(options)
    }

    /**
     * The stream is created each time the flow is collected, and its metadata is cached before the
     * by-sid query is watched.
     */
    fun createStream(options: OpenOptions.CreateNew): Flow<StreamCacheMetadata> = flow {
        val metadata = StreamCreateOperation(coroutineScope, config, links.streams, options.uniqueName, options.ttl)
            .execute(twilsock).toStreamCacheMetadata()
        cache.putStreamMetadata(metadata)
        emitAll(cache.getStreamMetadataBySid(metadata.sid).untilRemoved { it == null })
    }

    fun openExistingStream(options: OpenOptions.OpenExisting): Flow<StreamCacheMetadata> = flow {
        val isFetching = AtomicReference<Boolean?>(null)
        // Watched under both sid and unique name, as with documents and collections. The step
        // taken on nulls is the closure built from isFetching, this repository and the options.
        val metadata = combine(
            cache.getStreamMetadataBySid(options.sidOrUniqueName),
            cache.getStreamMetadataByUniqueName(options.sidOrUniqueName),
            SyncRepositoryOpenExistingStreamFlowClosure()
        )
        emitAll(metadata.untilRemoved(SyncRepositoryOpenExistingStreamFetchIfNotCachedClosure(isFetching, this@SyncRepository, options)))
    }

    fun openOrCreateStream(options: OpenOptions.OpenOrCreate): Flow<StreamCacheMetadata> = flow {
        val isFetching = AtomicReference<Boolean?>(null)
        emitAll(
            cache.getStreamMetadataByUniqueName(options.uniqueName)
                .untilRemoved(SyncRepositoryOpenOrCreateStreamFetchIfNotCachedClosure(isFetching, this@SyncRepository, options))
        )
    }

    suspend fun setStreamTtl(sidOrUniqueName: String, ttl: Duration): StreamCacheMetadata {
        val url = links.stream.withId(sidOrUniqueName)
        val metadata = StreamUpdateMetadataOperation(coroutineScope, config, url, ttl).execute(twilsock).toStreamCacheMetadata()
        // Unlike the other setters, this returns the converted reply rather than a value handed
        // back by the cache.
        cache.putStreamMetadata(metadata)
        return metadata
    }

    /** Returns the sid of the published message. */
    suspend fun publishStreamMessage(sidOrUniqueName: String, data: JsonObject): String {
        val url = links.streamMessages.withId(sidOrUniqueName)
        // Publishing does not touch the cache; only the message sid from the reply is returned.
        return StreamPublishMessageOperation(coroutineScope, config, url, data).execute(twilsock).sid
    }

    suspend fun removeStream(sidOrUniqueName: String) {
        StreamRemoveOperation(coroutineScope, config, links.stream.withId(sidOrUniqueName)).execute(twilsock)
        cache.deleteStreamBySidOrUniqueName(sidOrUniqueName)
    }

    /** The messages published to the subscribed stream from now on. */
    fun getStreamMessages(streamSid: String): Flow<StreamMessagePublishedNotification> {
        // The messages come straight from the mapped notifications, since handleRemoteNotification
        // leaves them out of the cache. The cast to a flow of StreamMessagePublishedNotification
        // is unchecked.
        @Suppress("UNCHECKED_CAST")
        val messages = SyncRepositoryGetStreamMessagesInlinedFilterIsInstanceClosure(notifications)
            as Flow<StreamMessagePublishedNotification>
        return SyncRepositoryGetStreamMessagesInlinedFilterClosure(messages, streamSid)
    }

    // Links

    private fun String.withId(sidOrUniqueName: String) = replace("{id}", sidOrUniqueName.encodeURLPathPart())

    /**
     * Every single-entity URL goes through withId, which replaces {id} with the path-encoded sid
     * or unique name, so "my doc" becomes my%20doc. The plural create URLs from collectionsUrl
     * have no id filled in.
     */
    private fun documentUrl(sidOrUniqueName: String) = links.document.withId(sidOrUniqueName)

    private fun collectionsUrl(collectionType: CollectionType) = when (collectionType) {
        CollectionType.List -> links.lists
        CollectionType.Map -> links.maps
    }

    private fun collectionUrl(collectionType: CollectionType, sidOrUniqueName: String) = when (collectionType) {
        CollectionType.List -> links.list
        CollectionType.Map -> links.map
    }.withId(sidOrUniqueName)

    private fun itemsUrl(collectionType: CollectionType, sidOrUniqueName: String) = when (collectionType) {
        CollectionType.List -> links.listItems
        CollectionType.Map -> links.mapItems
    }.withId(sidOrUniqueName)

    /**
     * A list index goes in as a plain number and a map key is path-encoded. For example, key "a b"
     * in map "m" gives {id} = m and {key} = a%20b.
     */
    private fun itemUrl(sidOrUniqueName: String, itemId: CollectionItemId) = when (itemId) {
        is CollectionItemId.Index -> links.listItem.withId(sidOrUniqueName).replace("{index}", itemId.id.toString())
        is CollectionItemId.Key -> links.mapItem.withId(sidOrUniqueName).replace("{key}", itemId.id.encodeURLPathPart())
    }

    /**
     * These helpers take the repository as an argument and use with(repository) to reach its
     * private members. Each FetchFromBackend function runs its work through fetchOnce.
     */
    companion object {

        suspend fun openOrCreateDocumentFetchFromBackend(
            isFetching: AtomicReference<Boolean?>,
            repository: SyncRepository,
            options: OpenOptions.OpenOrCreate
        ) = with(repository) {
            // Tries to create the document under its unique name and, on a 409, opens the existing
            // one. Either way the result is cached.
            fetchOnce(isFetching) {
                val metadata = openOrCreate(
                    create = {
                        DocumentCreateOperation(coroutineScope, config, links.documents, options.uniqueName, options.ttl)
                            .execute(twilsock).toDocumentCacheMetadata()
                    },
                    open = { fetchDocument(options.uniqueName) }
                )
                cache.putDocumentMetadata(metadata)
            }
        }

        /**
         * Follows the same create-or-open-then-cache steps for a list or map, creating through the
         * plural URL and opening by unique name.
         */
        suspend fun openOrCreateCollectionFetchFromBackend(
            isFetching: AtomicReference<Boolean?>,
            repository: SyncRepository,
            collectionType: CollectionType,
            options: OpenOptions.OpenOrCreate
        ) = with(repository) {
            fetchOnce(isFetching) {
                val metadata = openOrCreate(
                    create = {
                        val url = collectionsUrl(collectionType)
                        CollectionCreateOperation(coroutineScope, config, collectionType, url, options.uniqueName, options.ttl)
                            .execute(twilsock)
                    },
                    open = { fetchCollection(collectionType, options.uniqueName) }
                )
                cache.putCollectionMetadata(metadata)
            }
        }

        suspend fun openExistingStreamFetchFromBackend(
            isFetching: AtomicReference<Boolean?>,
            repository: SyncRepository,
            options: OpenOptions.OpenExisting
        ) = with(repository) {
            fetchOnce(isFetching) {
                cache.putStreamMetadata(fetchStream(options.sidOrUniqueName))
            }
        }

        suspend fun openOrCreateStreamFetchFromBackend(
            isFetching: AtomicReference<Boolean?>,
            repository: SyncRepository,
            options: OpenOptions.OpenOrCreate
        ) = with(repository) {
            fetchOnce(isFetching) {
                val metadata = openOrCreate(
                    create = {
                        StreamCreateOperation(coroutineScope, config, links.streams, options.uniqueName, options.ttl)
                            .execute(twilsock).toStreamCacheMetadata()
                    },
                    open = { fetchStream(options.uniqueName) }
                )
                cache.putStreamMetadata(metadata)
            }
        }

        /**
         * Runs [fetch] for the first null an open flow reads from the cache only: [isFetching] is null
         * until then, true while fetching and false once the answer is in the cache.
         */
        private suspend fun fetchOnce(isFetching: AtomicReference<Boolean?>, fetch: suspend () -> Unit) {
            // compareAndSet lets only the first caller through, moving the state from null to
            // true. A fetch that throws leaves it true, so this flow never fetches again and the
            // exception goes to the caller.
            if (!isFetching.compareAndSet(null, true)) return
            fetch()
            isFetching.set(false)
        }

        /** Creates the entity, or opens it when its unique name is taken (409). */
        private suspend fun <T> openOrCreate(create: suspend () -> T, open: suspend () -> T): T = try {
            create()
        } catch (e: TwilioException) {
            // Only a 409 leads to open; any other status is rethrown. For example, if unique name
            // "x" is taken, the create fails with 409 and open("x") runs instead.
            if (e.errorInfo.status != HttpStatusCode.Conflict.value) throw e
            open()
        }

        /**
         * A null receiver, or an exception of any other type, gives false.
         */
        private fun Throwable?.isNotFound() =
            this is TwilioException && errorInfo.status == HttpStatusCode.NotFound.value

        /**
         * Emits the non-null values; a null read before the first value goes to [fetch] (it makes the cache
         * hold the entity), a null after it (the entity left the cache) completes the flow.
         */
        private fun <T : Any> Flow<T?>.untilRemoved(fetch: suspend (T?) -> Boolean): Flow<T> = flow {
            // isSeen is set downstream in onEach, which finishes before the next upstream value is
            // read, because the whole chain runs in one coroutine. fetch also sees every non-null
            // value and must return false to keep it. For example, the sequence null, A, B, null
            // drops the first null after fetch, emits A and B, and the second null stops
            // transformWhile, completing the flow.
            var isSeen = false
            emitAll(
                transformWhile { value -> (value != null || !isSeen).also { if (it) emit(value) } }
                    .filterNot(fetch)
                    .filterNotNull()
                    .onEach { isSeen = true }
            )
        }
    }

    /**
     * Reads a stream from the service and converts it to the cached form without storing it.
     */
    private suspend fun fetchStream(sidOrUniqueName: String): StreamCacheMetadata =
        StreamOpenOperation(coroutineScope, config, links.stream.withId(sidOrUniqueName)).execute(twilsock)
            .toStreamCacheMetadata()
}
