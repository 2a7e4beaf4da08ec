/*
 * Backs a stream with the repository. open starts a metadata flow and waits for its first value.
 * It then starts collecting published messages and watching the combined collector count of the
 * event flows, which drives subscribe and unsubscribe of the backend subscription. A not-found
 * subscription failure, or the normal end of the metadata flow, marks the stream removed. All
 * coroutines run in a child scope with its own SupervisorJob. close cancels them without touching
 * the caller's scope, and one failing coroutine does not cancel the others. sid, uniqueName and
 * dateExpires throw until open has stored the first metadata.
 */
package com.twilio.sync.entities

import com.twilio.sync.repository.OpenOptions
import com.twilio.sync.repository.StreamMessagePublishedNotification
import com.twilio.sync.repository.SyncRepository
import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata
import com.twilio.sync.subscriptions.SubscriptionState
import com.twilio.sync.subscriptions.isFailedWithNotFound
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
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

internal class SyncStreamImpl(
    coroutineScope: CoroutineScope,
    private val repository: SyncRepository,
    private val openOptions: OpenOptions,
) : SyncStream {

    /**
     * The SupervisorJob is a child of the parent's job, so cancelling the parent also cancels this
     * scope. The given scope must contain a Job, or coroutineContext.job throws.
     */
    private val coroutineScope =
        CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))

    /**
     * Non-null only while a backend subscription runs; subscribe checks it so that a second
     * subscription is not launched.
     */
    private var subscriptionJob: Job? = null

    @Volatile
    internal lateinit var metadata: StreamCacheMetadata

    inner class Events : SyncStream.Events {
        /**
         * With unlimited extra buffer, emit never suspends, and events queue for slow collectors.
         * Replay is 0, so collectors that arrive later miss earlier messages.
         */
        override val onMessagePublished =
            MutableSharedFlow<SyncStream.Message>(extraBufferCapacity = Channel.UNLIMITED)

        override val onRemoved = MutableSharedFlow<SyncStream>(extraBufferCapacity = Channel.UNLIMITED)

        /**
         * Starts as Pending and returns to Pending on every unsubscribe.
         */
        override val onSubscriptionStateChanged = MutableStateFlow<SubscriptionState>(SubscriptionState.Pending)

        /** The number of collectors of all event flows together. */
        val subscriptionCount: Flow<Int> = SyncStreamImplSubscriptionCountSum(
            arrayOf(
                onMessagePublished.subscriptionCount,
                onRemoved.subscriptionCount,
                onSubscriptionStateChanged.subscriptionCount
            )
        )
    }

    override val events = Events()

    override val sid: String get() = metadata.sid

    override val uniqueName: String? get() = metadata.uniqueName

    override val subscriptionState: SubscriptionState get() = events.onSubscriptionStateChanged.value

    override val dateExpires: Instant? get() = metadata.dateExpires

    @Volatile
    override var isRemoved: Boolean = false
        private set

    /** Opens the stream as [openOptions] say; returns once its first metadata is known. */
    internal suspend fun open() {
        coroutineScope.ensureActive() // after shutdown nothing would run the open below
        val deferredFirst = CompletableDeferred<StreamCacheMetadata>()
        val metadataFlow = repository.openStream(openOptions)
        // Starts at 0, the non-null value the drop closure needs. With count 1 below, exactly the
        // first metadata goes to deferredFirst.
        val skipped = AtomicReference<Int?>(0)

        coroutineScope.launch {
            // onCompletion sits before catch, so it sees an upstream error as cause and skips
            // handleRemoved. catch then passes that error to deferredFirst. A normal end of the
            // flow reaches handleRemoved instead.
            flow(SyncStreamImplDropFirstMetadataClosure(metadataFlow, skipped, 1, deferredFirst))
                .onCompletion { cause -> if (cause == null) handleRemoved(deferredFirst) }
                .catch(SyncStreamImplMetadataErrorClosure(deferredFirst))
                .onEach(SyncStreamImplMetadataChangedClosure(this@SyncStreamImpl))
                .collect()
        }

        val firstMetadata = try {
            deferredFirst.await()
        } catch (t: Throwable) {
            // Cancels the scope, and with it the metadata collector just launched, before
            // rethrowing the failure to the caller.
            close()
            throw t
        }
        // A second metadata may already have been stored by handleMetadataChanged while open
        // waited. The isInitialized check keeps that newer value from being replaced by the first
        // one.
        synchronized(this) {
            if (!this::metadata.isInitialized) metadata = firstMetadata
        }

        // UNDISPATCHED runs the coroutine in the calling thread up to its first suspension before
        // launch returns, so the message flow is set up before open goes on.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            SyncStreamImplMessageFlow(repository.getStreamMessages(sid), this@SyncStreamImpl)
                .onEach(SyncStreamImplMessagePublishedClosure(this@SyncStreamImpl))
                .collect()
        }

        // Each change in the combined collector count goes first to the logging closure, then to
        // the count-changed closure.
        coroutineScope.launch {
            events.subscriptionCount
                .onEach(SyncStreamImplLogSubscriptionCountClosure(this@SyncStreamImpl))
                .onEach(SyncStreamImplSubscriptionCountChangedClosure(this@SyncStreamImpl))
                .collect()
        }
    }

    internal fun handleMetadataChanged(newMetadata: StreamCacheMetadata) {
        // Replaces the metadata outright; sid, uniqueName and dateExpires return the new values
        // from then on.
        metadata = newMetadata
    }

    internal fun toSyncMessage(notification: StreamMessagePublishedNotification) =
        SyncStream.Message(notification.messageSid, notification.data)

    internal suspend fun checkIfStreamRemoved(state: SubscriptionState) {
        // A later not-found state after removal does nothing, because isRemoved is already true.
        if (state.isFailedWithNotFound() && !isRemoved) {
            markRemoved()
        }
    }

    private suspend fun handleRemoved(deferredFirst: CompletableDeferred<StreamCacheMetadata>) {
        // If the flow ended before any value, open is still waiting. The deferred fails with the
        // removed error, and open closes the stream and rethrows it. Otherwise the stream is
        // marked removed.
        if (!deferredFirst.isCompleted) {
            deferredFirst.completeExceptionally(removedError("Stream"))
            return
        }
        if (!isRemoved) markRemoved()
    }

    private suspend fun markRemoved() {
        // The flag is set first so that subscribe refuses to restart. Then the subscription is
        // cancelled and the state reset to Pending, and only then are onRemoved collectors
        // notified.
        isRemoved = true
        unsubscribe()
        events.onRemoved.emit(this)
    }

    internal fun subscribe() {
        // Repeated counts above zero therefore start only one subscription, and none once the
        // stream is removed.
        if (subscriptionJob != null || isRemoved) return
        subscriptionJob = coroutineScope.launch {
            // Each subscription state is checked for not-found removal before it is handed to the
            // state-changed closure.
            repository.subscribe(metadata.sid, "stream", null)
                .onEach(SyncStreamImplCheckIfRemovedClosure(this@SyncStreamImpl))
                .onEach(SyncStreamImplSubscriptionStateChangedClosure(this@SyncStreamImpl))
                .collect()
        }
    }

    internal fun unsubscribe() {
        // With no running job, this only resets the state to Pending.
        subscriptionJob?.cancel()
        subscriptionJob = null
        events.onSubscriptionStateChanged.value = SubscriptionState.Pending
    }

    override suspend fun setTtl(ttl: Duration) {
        repository.setStreamTtl(sid, ttl)
    }

    /**
     * The message pairs the sid returned by the repository with the caller's own data; nothing is
     * read back from the backend.
     */
    override suspend fun publishMessage(data: JsonObject): SyncStream.Message =
        SyncStream.Message(repository.publishStreamMessage(sid, data), data)

    override suspend fun removeStream() = repository.removeStream(sid)

    override fun close() {
        // Cancels every coroutine launched in this scope, including the metadata, message, count
        // and subscription collectors; the parent scope keeps running.
        coroutineScope.cancel()
    }
}
