/*
 * Implements one opened document over the repository. open() waits for the first metadata of the
 * repository's metadata flow, while later values and the results of writes go through
 * handleMetadataChanged. The total collector count of the event flows starts or stops a
 * subscription. Every property reads the volatile metadata, so none may be read before open()
 * returns. Unlike the collection delegate, each accepted change is also emitted on onUpdated, and
 * an update needs a strictly greater lastEventId.
 */
package com.twilio.sync.entities

import com.twilio.sync.repository.OpenOptions
import com.twilio.sync.repository.SyncRepository
import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import com.twilio.sync.subscriptions.SubscriptionState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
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
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration

internal class SyncDocumentImpl(
    coroutineScope: CoroutineScope,
    private val repository: SyncRepository,
    private val openOptions: OpenOptions,
) : SyncDocument {

    /**
     * A child scope that ends with the caller's scope but that close() can cancel on its own.
     */
    private val coroutineScope =
        CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))

    private var subscriptionJob: Job? = null

    /**
     * Set under the lock; Volatile lets the getters see the latest value without locking.
     */
    @Volatile
    internal lateinit var metadata: DocumentCacheMetadata

    inner class Events : SyncDocument.Events {
        /**
         * The unlimited extra buffer makes tryEmit in handleMetadataChanged always succeed while
         * collectors lag; with no collectors the value is dropped.
         */
        override val onUpdated = MutableSharedFlow<SyncDocument>(extraBufferCapacity = Channel.UNLIMITED)

        override val onRemoved = MutableSharedFlow<SyncDocument>(extraBufferCapacity = Channel.UNLIMITED)

        override val onSubscriptionStateChanged = MutableStateFlow<SubscriptionState>(SubscriptionState.Pending)

        /** The number of collectors of all event flows together. */
        val subscriptionCount: Flow<Int> = SyncDocumentImplSubscriptionCountSum(
            arrayOf(
                onUpdated.subscriptionCount,
                onRemoved.subscriptionCount,
                onSubscriptionStateChanged.subscriptionCount
            )
        )
    }

    override val events = Events()

    /**
     * Like every metadata-backed property below, a read before open() has set metadata throws
     * UninitializedPropertyAccessException.
     */
    override val sid: String get() = metadata.sid

    override val uniqueName: String? get() = metadata.uniqueName

    /**
     * Pending until a subscription reports a state, and again after unsubscribe.
     */
    override val subscriptionState: SubscriptionState get() = events.onSubscriptionStateChanged.value

    override val data: JsonObject get() = metadata.documentData

    override val dateCreated: Instant get() = metadata.dateCreated

    override val dateUpdated: Instant get() = metadata.dateUpdated

    override val dateExpires: Instant? get() = metadata.dateExpires

    @Volatile
    override var isRemoved: Boolean = false
        private set

    /** Opens the document as [openOptions] say; returns once its first metadata is known. */
    internal suspend fun open() {
        val deferredFirstMetadata = CompletableDeferred<DocumentCacheMetadata>()
        val metadataFlow = repository.openDocument(openOptions)
        // The count of 1 passed below diverts only the first metadata to the deferred.
        val skipped = AtomicReference<Int?>(0)

        coroutineScope.launch {
            flow(SyncDocumentImplDropFirstMetadataClosure(metadataFlow, skipped, 1, deferredFirstMetadata))
                .onCompletion { cause -> if (cause == null) handleRemoved(deferredFirstMetadata) }
                .catch(SyncDocumentImplMetadataErrorClosure(deferredFirstMetadata))
                .onEach(SyncDocumentImplMetadataChangedClosure(this@SyncDocumentImpl))
                .collect()
        }

        // A failure here, including removal before the first metadata, cancels this document's
        // scope before rethrowing.
        val firstMetadata = try {
            deferredFirstMetadata.await()
        } catch (t: Throwable) {
            close()
            throw t
        }
        // If a newer value arrived during the wait, it stays; the first value only fills an unset
        // field.
        synchronized(this) {
            if (!this::metadata.isInitialized) metadata = firstMetadata
        }

        // Subscription control starts only now, since subscribe() and the log read metadata.sid.
        coroutineScope.launch {
            events.subscriptionCount
                .onEach(SyncDocumentImplLogSubscriptionCountClosure(this@SyncDocumentImpl))
                .onEach(SyncDocumentImplSubscriptionCountChangedClosure(this@SyncDocumentImpl))
                .collect()
        }
    }

    internal suspend fun handleMetadataChanged(newMetadata: DocumentCacheMetadata) {
        synchronized(this) {
            // Strictly greater: with 12 stored, a new value with 12 is ignored and emits nothing,
            // while 13 is stored and emitted.
            val isNewer = !this::metadata.isInitialized || newMetadata.lastEventId > metadata.lastEventId
            if (isNewer) {
                metadata = newMetadata
                // Told in the lock: a collector that runs where the event is emitted reads this update's data
                events.onUpdated.tryEmit(this)
            }
        }
    }

    private suspend fun handleRemoved(deferredFirstMetadata: CompletableDeferred<DocumentCacheMetadata>) {
        // The flow ended before any metadata, so open() gets the removed error instead of the
        // document being marked removed.
        if (!deferredFirstMetadata.isCompleted) {
            deferredFirstMetadata.completeExceptionally(removedError("Document"))
            return
        }
        // Set before unsubscribing, so a later subscribe() returns early; onRemoved is emitted
        // last.
        isRemoved = true
        unsubscribe()
        events.onRemoved.emit(this)
    }

    internal fun subscribe() {
        if (subscriptionJob != null || isRemoved) return
        subscriptionJob = coroutineScope.launch {
            // Resumes from the lastEventId held when the coroutine starts; each reported state
            // replaces the value of onSubscriptionStateChanged.
            repository.subscribe(metadata.sid, "document", metadata.lastEventId).collect {
                events.onSubscriptionStateChanged.value = it
            }
        }
    }

    internal fun unsubscribe() {
        subscriptionJob?.cancel()
        subscriptionJob = null
        // Reset to Pending even when nothing was subscribed.
        events.onSubscriptionStateChanged.value = SubscriptionState.Pending
    }

    /**
     * Each write routes the repository's returned metadata through handleMetadataChanged, so it
     * updates data and emits onUpdated unless an event with the same or a higher lastEventId was
     * already applied.
     */
    override suspend fun setTtl(ttl: Duration) {
        handleMetadataChanged(repository.updateDocument(sid, data = null, ttl = ttl))
    }

    override suspend fun setData(data: JsonObject) {
        handleMetadataChanged(repository.updateDocument(sid, data = data, ttl = null))
    }

    override suspend fun setDataWithTtl(data: JsonObject, ttl: Duration) {
        handleMetadataChanged(repository.updateDocument(sid, data = data, ttl = ttl))
    }

    override suspend fun mutateData(mutator: suspend (JsonObject) -> JsonObject?) {
        handleMetadataChanged(repository.mutateDocument(sid, ttl = null, mutator = mutator))
    }

    override suspend fun mutateDataWithTtl(ttl: Duration, mutator: suspend (JsonObject) -> JsonObject?) {
        handleMetadataChanged(repository.mutateDocument(sid, ttl = ttl, mutator = mutator))
    }

    /**
     * The document is not marked removed here; isRemoved changes only when the metadata flow
     * completes.
     */
    override suspend fun removeDocument() = repository.removeDocument(sid)

    override fun close() {
        // Stops the metadata collection, the count watcher and any subscription; the parent scope
        // is unaffected.
        coroutineScope.cancel()
    }
}
