/*
 * Holds the shared state of one opened list or map: a child scope, the latest metadata, the
 * removed flag and the event flows. open() starts collecting the repository's metadata flow and
 * waits for its first value. After that it watches the total collector count of the event flows,
 * so subscribe() runs when the count goes above zero and unsubscribe() when it drops to zero. Item
 * operations read metadata.sid, so they need open() to have returned; close() cancels the scope
 * and with it every collection started here.
 */
package com.twilio.sync.entities

import com.twilio.sync.repository.OpenOptions
import com.twilio.sync.repository.SyncRepository
import com.twilio.sync.subscriptions.SubscriptionState
import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.CollectionMetadata
import com.twilio.sync.utils.CollectionType
import com.twilio.sync.utils.QueryOrder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration

/**
 * What lists and maps share: opening, metadata, the subscription driven by the event collectors, item events and
 * the item operations, in terms of [CollectionItemData].
 */
internal class CollectionDelegate(
    coroutineScope: CoroutineScope,
    private val repository: SyncRepository,
    private val collectionType: CollectionType,
    private val openOptions: OpenOptions,
) {
    /**
     * The SupervisorJob's parent is the caller's job, so cancelling the caller cancels this scope,
     * while close() cancels only this one and a failing child does not cancel its siblings.
     */
    private val coroutineScope =
        CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))

    /**
     * Non-null while a subscription runs; subscribe() uses it to avoid starting a second one.
     */
    private var subscriptionJob: Job? = null

    /**
     * Written under the lock by open() and handleMetadataChanged but read without it elsewhere;
     * Volatile makes the latest write visible to those readers.
     */
    @Volatile
    internal lateinit var metadata: CollectionMetadata

    @Volatile
    var isRemoved: Boolean = false
        private set

    inner class Events {
        /**
         * The unlimited extra buffer means emit never suspends for a slow collector; with no
         * collectors and no replay, an emitted value is dropped.
         */
        val onItemAdded = MutableSharedFlow<CollectionItemData>(extraBufferCapacity = Channel.UNLIMITED)

        val onItemUpdated = MutableSharedFlow<CollectionItemData>(extraBufferCapacity = Channel.UNLIMITED)

        val onItemRemoved = MutableSharedFlow<CollectionItemData>(extraBufferCapacity = Channel.UNLIMITED)

        val onRemoved = MutableSharedFlow<Unit>(extraBufferCapacity = Channel.UNLIMITED)

        /**
         * Holds only the latest state, starting at Pending; unsubscribe() resets it to Pending.
         */
        val onSubscriptionStateChanged = MutableStateFlow<SubscriptionState>(SubscriptionState.Pending)

        /** The number of collectors of all event flows together. */
        val subscriptionCount: Flow<Int> = CollectionDelegateSubscriptionCountSum(
            arrayOf(
                onItemAdded.subscriptionCount,
                onItemUpdated.subscriptionCount,
                onItemRemoved.subscriptionCount,
                onRemoved.subscriptionCount,
                onSubscriptionStateChanged.subscriptionCount
            )
        )
    }

    val events = Events()

    /** Opens the collection as [openOptions] say; returns once its first metadata is known. */
    suspend fun open() {
        val deferredFirstMetadata = CompletableDeferred<CollectionMetadata>()
        val metadataFlow = repository.openCollection(collectionType, openOptions)
        // Counts the metadata values diverted to the deferred; it starts at 0, and the closure
        // below is given a count of 1.
        val skipped = AtomicReference<Int?>(0)

        // Order matters: the first value completes the deferred, normal completion of the
        // repository flow means removal, an upstream error fails the deferred, and every later
        // value updates metadata.
        coroutineScope.launch {
            flow(CollectionDelegateDropFirstMetadataClosure(metadataFlow, skipped, 1, deferredFirstMetadata))
                .onCompletion { cause -> if (cause == null) handleRemoved(deferredFirstMetadata) }
                .catch(CollectionDelegateMetadataErrorClosure(deferredFirstMetadata))
                .onEach(CollectionDelegateMetadataChangedClosure(this@CollectionDelegate))
                .collect()
        }

        // If opening fails or the collection ends before its first metadata, the scope is closed
        // so the metadata collection stops, and the error goes to the caller.
        val firstMetadata = try {
            deferredFirstMetadata.await()
        } catch (t: Throwable) {
            close()
            throw t
        }
        // A later value may already have been stored by handleMetadataChanged during the wait; the
        // first value only fills an unset field and never overwrites it.
        synchronized(this) {
            if (!this::metadata.isInitialized) metadata = firstMetadata
        }

        // Started only after metadata is set, because the count handlers read metadata.sid and
        // subscribe() reads metadata.
        coroutineScope.launch {
            events.subscriptionCount
                .onEach(CollectionDelegateLogSubscriptionCountClosure(this@CollectionDelegate))
                .onEach(CollectionDelegateSubscriptionCountChangedClosure(this@CollectionDelegate))
                .collect()
        }
    }

    fun handleMetadataChanged(newMetadata: CollectionMetadata) {
        synchronized(this) {
            // Equal or greater lastEventId wins, so a late older value never rolls metadata back:
            // with 7 stored, 5 is ignored and 7 replaces it.
            if (!this::metadata.isInitialized || newMetadata.lastEventId >= metadata.lastEventId) {
                metadata = newMetadata
            }
        }
    }

    private suspend fun handleRemoved(deferredFirstMetadata: CompletableDeferred<CollectionMetadata>) {
        // Completion before any metadata means there was nothing to open, so open() gets the
        // removed error instead of a delegate marked removed.
        if (!deferredFirstMetadata.isCompleted) {
            deferredFirstMetadata.completeExceptionally(removedError(collectionType.name))
            return
        }
        // Set before unsubscribe, so a later subscribe() returns early, and onRemoved is emitted
        // last.
        isRemoved = true
        unsubscribe()
        events.onRemoved.emit(Unit)
    }

    fun subscribe() {
        if (subscriptionJob != null || isRemoved) return
        val sid = metadata.sid
        subscriptionJob = coroutineScope.launch {
            // Item events are collected from before the subscription request, so none of its events is missed
            launch(start = CoroutineStart.UNDISPATCHED) {
                repository.onCollectionItemAdded(sid).collect { events.onItemAdded.emit(it) }
            }
            launch(start = CoroutineStart.UNDISPATCHED) {
                repository.onCollectionItemUpdated(sid).collect { events.onItemUpdated.emit(it) }
            }
            launch(start = CoroutineStart.UNDISPATCHED) {
                repository.onCollectionItemRemoved(sid).collect { events.onItemRemoved.emit(it) }
            }
            // The subscription resumes from metadata.lastEventId as read when this coroutine
            // reaches it; each reported state becomes the value of onSubscriptionStateChanged.
            val entityType = if (collectionType == CollectionType.List) "list" else "map"
            repository.subscribe(sid, entityType, metadata.lastEventId).collect {
                events.onSubscriptionStateChanged.value = it
            }
        }
    }

    fun unsubscribe() {
        // Cancelling the job also cancels the three item collectors, which are its children; the
        // state is reset to Pending even when no job was running.
        subscriptionJob?.cancel()
        subscriptionJob = null
        events.onSubscriptionStateChanged.value = SubscriptionState.Pending
    }

    suspend fun setTtl(ttl: Duration) {
        // The metadata the repository returns goes through the same lastEventId check as pushed
        // updates.
        handleMetadataChanged(repository.setCollectionTtl(collectionType, metadata.sid, ttl))
    }

    suspend fun getItem(itemId: CollectionItemId, useCache: Boolean): CollectionItemData =
        repository.getCollectionItemData(collectionType, metadata.sid, itemId, useCache)

    suspend fun addItem(data: JsonObject, ttl: Duration?): CollectionItemData =
        repository.addListItem(metadata.sid, data, ttl)

    suspend fun setItem(itemId: CollectionItemId, data: JsonObject, ttl: Duration?): CollectionItemData =
        repository.setCollectionItemData(collectionType, metadata.sid, itemId, data, ttl)

    suspend fun mutateItem(
        itemId: CollectionItemId,
        ttl: Duration?,
        mutator: suspend (JsonObject) -> JsonObject?
    ): CollectionItemData = repository.mutateCollectionItemData(collectionType, metadata.sid, itemId, ttl, mutator)

    suspend fun removeItem(itemId: CollectionItemId) =
        repository.removeCollectionItem(collectionType, metadata.sid, itemId)

    suspend fun removeCollection() = repository.removeCollection(collectionType, metadata.sid)

    /**
     * Not suspending: the repository's channel is returned at once and reading it is left to the
     * caller.
     */
    fun queryItems(
        startId: CollectionItemId?,
        includeStartId: Boolean,
        queryOrder: QueryOrder,
        pageSize: Int,
        useCache: Boolean
    ): ReceiveChannel<CollectionItemData> = repository.getCollectionItemsData(
        collectionType, metadata.sid, startId, includeStartId, queryOrder, pageSize, useCache
    )

    fun close() {
        // Stops the metadata collection, the count watcher and any subscription; the parent scope
        // keeps running.
        coroutineScope.cancel()
    }
}
