/*
 * Keeps reference-counted subscriptions to remote entities and sends their subscribe and
 * unsubscribe requests through twilsock. Collectors of subscribe() add entries and queue actions
 * in requested. A single retrier coroutine drains that queue in chunks, tags each chunk with a new
 * correlation id and waits for the answers. Incoming socket messages are parsed and pushed through
 * messagesFlow. handleMessageReceived then updates entry states, removes answered entities from
 * the pending request and reports the correlation id on onTerminalMessageProcessed. Entity events
 * go out on remoteEventsFlow and advance the entry's lastEventId, and every map except
 * pendingSubscriptions is guarded by lock.
 */
package com.twilio.sync.subscriptions

import com.twilio.sync.operations.SubscriptionsRequestOperation
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.client.TwilsockState
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.util.ErrorInfo
import com.twilio.util.ErrorReason
import com.twilio.util.TwilioException
import com.twilio.util.json
import com.twilio.util.logger
import com.twilio.util.toTwilioException
import io.ktor.http.HttpStatusCode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * True only for a Failed state whose error status maps to HTTP 404; for example status 404 gives
 * true, while 403 or any state that is not Failed gives false.
 */
fun SubscriptionState.isFailedWithNotFound(): Boolean =
    this is SubscriptionState.Failed && HttpStatusCode.fromValue(errorInfo.status) == HttpStatusCode.NotFound

/**
 * Subscribes entities to their remote events over [twilsock] and hands the events on in [remoteEventsFlow].
 * Requests go out from a retrier that runs while connected and tries again, with a growing delay, after a
 * recoverable failure; on reconnect every subscription is requested again.
 */
internal class SubscriptionManager(
    private val coroutineScope: CoroutineScope,
    private val twilsock: Twilsock,
    private val subscriptionsUrl: String,
    private val config: CommandsConfig,
) {
    /**
     * Holds parsed socket messages; the unlimited buffer means emit never suspends, so messages
     * stay in the order they were emitted.
     */
    val messagesFlow = MutableSharedFlow<JsonObject>(extraBufferCapacity = Channel.UNLIMITED)

    /**
     * Carries the correlation ids of handled subscription answers; it has no replay, so only
     * collectors that are already subscribed see a value.
     */
    private val terminalMessages = MutableSharedFlow<Long>(extraBufferCapacity = Channel.UNLIMITED)

    /** Emits the correlation id of each subscription answer once the manager has applied it. */
    val onTerminalMessageProcessed: SharedFlow<Long> = terminalMessages

    /**
     * The unlimited buffer means emitting an event never waits on slow collectors.
     */
    private val remoteEvents = MutableSharedFlow<RemoteEvent>(extraBufferCapacity = Channel.UNLIMITED)

    /** The entity events of the subscribed entities, in the order they arrived. */
    val remoteEventsFlow: SharedFlow<RemoteEvent> = remoteEvents

    /**
     * One shared subscription per entity sid; count is the number of active collectors of
     * subscribe(), and every one of them sees the same state.
     */
    private class Entry(val subscription: Subscribe) {
        var count = 0
        val state = MutableStateFlow<SubscriptionState>(SubscriptionState.Pending)
    }

    private val lock = Any()
    private val entries = HashMap<String, Entry>()
    /**
     * Holds the actions waiting to be sent, at most one per sid, so a later action replaces an
     * earlier one; insertion order sets the send order.
     */
    private val requested = LinkedHashMap<String, Pair<SubscriptionAction, Subscribe>>()
    /**
     * Holds the requests awaiting answers, keyed by correlation id, together with the map of
     * entities not answered yet. It is concurrent because answers are handled while the request
     * runs outside lock.
     */
    private val pendingSubscriptions = ConcurrentHashMap<Long, Pair<PendingSubscription, MutableMap<String, Subscription>>>()
    private val lastCorrelationId = AtomicLong(0)
    private var retrierJob: Job? = null
    /**
     * Set whenever work is queued; the retrier clears it before each attempt, so a request made
     * during an attempt causes one more loop rather than a second job.
     */
    private var isRetryRequested = false

    /**
     * Started undispatched so the collector is subscribed before construction returns; otherwise
     * messages emitted before it subscribed would be lost by a flow with no subscribers.
     */
    private val messagesJob = coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
        messagesFlow.collect(SubscriptionManagerMessageCollector(this@SubscriptionManager))
    }

    private val observer = twilsock.addObserver {
        onConnected = SubscriptionManagerConnectedListener(this@SubscriptionManager)
        onDisconnected = SubscriptionManagerDisconnectedListener(this@SubscriptionManager)
        onMessageReceived = SubscriptionManagerMessageReceivedListener(this@SubscriptionManager)
    }

    /**
     * Subscribes to the entity while the returned flow is collected (several collectors share one
     * subscription) and emits the subscription's state; the subscription is cancelled when the last
     * collector stops.
     */
    fun subscribe(entitySid: String, entityType: String, lastEventId: Long? = null): Flow<SubscriptionState> = flow {
        // The first collector for a sid creates the entry and queues a Subscribe; later collectors
        // only raise count, and their lastEventId is not used.
        val entry = synchronized(lock) {
            entries.getOrPut(entitySid) {
                Entry(Subscribe(entitySid, entityType, lastEventId)).also {
                    requested[entitySid] = SubscriptionAction.Subscribe to it.subscription
                }
            }.also { it.count++ }
        }
        // Starts sending only when connected; otherwise the Subscribe stays queued in requested.
        requestRetrier()
        try {
            // The state flow never completes, so this runs until the collector is cancelled, and
            // finally then drops this collector's share.
            emitAll(entry.state)
        } finally {
            release(entitySid, entry)
        }
    }

    private fun release(entitySid: String, entry: Entry) {
        synchronized(lock) {
            // Other collectors still use the entry, so nothing changes until the last one leaves.
            if (--entry.count > 0) return
            entries.remove(entitySid)
            // A Subscribe that is still queued was never sent, so removing it is enough, and a
            // Failed entry has no remote subscription to cancel; in both cases no Unsubscribe is
            // queued.
            val notSent = requested.remove(entitySid)?.first == SubscriptionAction.Subscribe
            if (notSent || entry.state.value is SubscriptionState.Failed) return
            requested[entitySid] = SubscriptionAction.Unsubscribe to entry.subscription
        }
        requestRetrier()
    }

    fun shutdown() {
        twilsock.removeObserver(observer)
        synchronized(lock) { retrierJob?.cancel() }
        messagesJob.cancel()
    }

    private fun requestRetrier() {
        if (twilsock.state.value == TwilsockState.Connected) startRetrier()
    }

    fun startRetrier() {
        synchronized(lock) {
            isRetryRequested = true
            if (retrierJob != null) return
            retrierJob = coroutineScope.launch { runRetrier() }
        }
    }

    /**
     * Loops while work is requested: each pass clears the flag and runs one attempt. Success
     * resets the delay and loops at once. Failure sets the flag again and waits, doubling the
     * delay up to the cap, e.g. 1, 2, 4, 8, 16, 30, 30 seconds. If the connection is gone, the
     * loop clears retrierJob and stops, leaving the flag set for the next startRetrier().
     */
    private suspend fun runRetrier() {
        val attempt = SubscriptionManagerStartRetrierAttemptClosure(this)
        var backoff = MIN_RETRY_DELAY
        while (true) {
            synchronized(lock) {
                if (!isRetryRequested) {
                    retrierJob = null
                    return
                }
                isRetryRequested = false
            }
            if (attempt().isSuccess) {
                backoff = MIN_RETRY_DELAY
                continue
            }
            synchronized(lock) {
                isRetryRequested = true
                if (twilsock.state.value != TwilsockState.Connected) {
                    retrierJob = null // started again on connect
                    return
                }
            }
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(MAX_RETRY_DELAY)
        }
    }

    /**
     * Any request in flight is cancelled with the retrier. Queued Unsubscribes are dropped, and
     * each entry that is not failed goes back to Pending with a fresh Subscribe built from its
     * current subscription, including its last event id.
     */
    fun onTwilsockDisconnected() {
        synchronized(lock) {
            retrierJob?.cancel()
            retrierJob = null
            // The service forgets the subscriptions of a closed connection: request them all again.
            requested.clear()
            entries.forEach { (sid, entry) ->
                if (entry.state.value is SubscriptionState.Failed) return@forEach
                requested[sid] = SubscriptionAction.Subscribe to entry.subscription
                entry.state.value = SubscriptionState.Pending
            }
        }
    }

    /**
     * Starts undispatched so parsing and the emit into messagesFlow begin at once in the caller's
     * thread; since that emit never suspends, messages enter the flow in arrival order.
     */
    fun onMessageReceived(type: String, message: String) {
        logger.d { "onMessageReceived: $type" }
        coroutineScope.launch(
            start = CoroutineStart.UNDISPATCHED,
            block = SubscriptionManagerOnMessageReceivedClosure(message, this)
        )
    }

    /** Sends the requested subscriptions and cancellations; fails when some must be tried again. */
    suspend fun onRetrierAttempt(): Result<Unit> {
        // Takes the whole queue and clears it under lock, so actions queued during this attempt
        // wait for the next pass.
        val requests = synchronized(lock) { requested.values.toList().also { requested.clear() } }
        var result = Result.success(Unit)
        // Groups the actions, each group in order of first appearance, and sends them in chunks of
        // MAX_REQUESTS; for example 250 Subscribes become requests of 100, 100 and 50.
        for ((action, subscriptions) in requests.groupBy({ it.first }, { it.second })) {
            for (chunk in subscriptions.chunked(MAX_REQUESTS)) {
                try {
                    val unanswered = processRequest(action, chunk)
                    if (unanswered.isNotEmpty()) {
                        // Unanswered entities are queued again and the attempt fails, so the
                        // retrier backs off and then resends them.
                        requeue(action, unanswered)
                        result = Result.failure(TwilioException(ErrorInfo(ErrorReason.Timeout, message = "No answer to subscription request")))
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the retrier is not treated as a failed request.
                    throw e
                } catch (t: Throwable) {
                    val e = t.toTwilioException(ErrorReason.Unknown)
                    logger.w(e) { "Subscription request failed: ${e.errorInfo}" }
                    // A permanent error marks a Subscribe chunk Failed and is not retried; any
                    // other error requeues the chunk and fails the attempt. Later chunks are still
                    // sent either way.
                    if (e.errorInfo.reason == ErrorReason.CommandPermanentError) {
                        fail(action, chunk, e.errorInfo)
                    } else {
                        requeue(action, chunk)
                        result = Result.failure(e)
                    }
                }
            }
        }
        return result
    }

    /** Returns the subscriptions that got no answer in time. */
    private suspend fun processRequest(action: SubscriptionAction, subscriptions: List<Subscribe>): List<Subscribe> {
        // Each request gets a new id, which is used to match its answers.
        val correlationId = lastCorrelationId.incrementAndGet()
        val remaining: MutableMap<String, Subscription> = ConcurrentHashMap(subscriptions.associateBy { it.entitySid })
        val pendingSubscription = PendingSubscription(correlationId, action, remaining)
        // Registered before sending, so an answer that comes back at once finds its request.
        pendingSubscriptions[correlationId] = pendingSubscription to remaining
        val onFlowSubscribed = CompletableDeferred<Unit>()
        val waitCorrelationMessagesJob = coroutineScope.launch(
            block = SubscriptionManagerProcessRequestWaitCorrelationMessagesJobClosure(this, onFlowSubscribed, pendingSubscription)
        )
        try {
            // The waiter must be subscribed to onTerminalMessageProcessed before the request goes
            // out; that flow replays nothing, so an early answer would otherwise be missed.
            onFlowSubscribed.await()
            val body = SubscriptionRequestBody(EVENT_PROTOCOL_VERSION, action, correlationId, subscriptions)
            SubscriptionsRequestOperation(coroutineScope, config, subscriptionsUrl, body).execute(twilsock)
            // Waits at most httpTimeout for the waiter job to end. A timeout is not an error here:
            // the entities still in remaining are returned as unanswered.
            withTimeoutOrNull(config.httpTimeout, SubscriptionManagerProcessRequestJoinWaitJobClosure(waitCorrelationMessagesJob))
            return subscriptions.filter { it.entitySid in remaining }
        } finally {
            // Runs on every exit, including cancellation, so no waiter or pending entry outlives
            // the request.
            waitCorrelationMessagesJob.cancel()
            pendingSubscriptions.remove(correlationId)
        }
    }

    private fun requeue(action: SubscriptionAction, subscriptions: List<Subscribe>) = synchronized(lock) {
        for (subscription in subscriptions) {
            val sid = subscription.entitySid
            // A newer action for this sid was queued while the request ran, and that newer action
            // wins.
            if (sid in requested) continue
            val entry = entries[sid]
            when {
                // Resubscribes only while someone still collects, using the entry's subscription
                // with its latest lastEventId. An Unsubscribe is resent only if no new entry for
                // the sid has appeared in the meantime.
                action == SubscriptionAction.Subscribe && entry != null ->
                    requested[sid] = action to entry.subscription
                action == SubscriptionAction.Unsubscribe && entry == null ->
                    requested[sid] = action to subscription
            }
        }
    }

    private fun fail(action: SubscriptionAction, subscriptions: List<Subscribe>, errorInfo: ErrorInfo) {
        // Only Subscribe failures change a state; a failed Unsubscribe is dropped.
        if (action != SubscriptionAction.Subscribe) return
        synchronized(lock) {
            subscriptions.forEach { entries[it.entitySid]?.state?.value = SubscriptionState.Failed(errorInfo) }
        }
    }

    suspend fun handleMessageReceived(message: JsonObject) {
        val eventType = message["event_type"]?.jsonPrimitive?.contentOrNull
        // Errors are logged rather than thrown, so one bad message never reaches the caller.
        val result = runCatching {
            when (eventType) {
                null -> logger.w { "Message without event_type: $message" }
                ESTABLISHED, FAILED, CANCELED ->
                    handleSubscriptionMessage(json.decodeFromJsonElement(SubscriptionMessage.serializer(), message))
                else -> handleRemoteEvent(eventType, message)
            }
        }
        result.exceptionOrNull()?.let { logger.w(it) { "Cannot handle message: $message" } }
    }

    private suspend fun handleSubscriptionMessage(message: SubscriptionMessage) {
        val pending = message.correlationId?.let { pendingSubscriptions[it] }
        // An answer without a known correlation id is treated as a subscribe answer.
        val isSubscribe = pending == null || pending.first.action == SubscriptionAction.Subscribe
        synchronized(lock) {
            message.events.orEmpty().forEach { event ->
                pending?.second?.remove(event.entitySid)
                // Unsubscribe answers never touch an entry, because an entry for that sid may
                // belong to a new subscription; Canceled events change no state.
                val entry = entries[event.entitySid]?.takeIf { isSubscribe } ?: return@forEach
                when (message.eventType) {
                    ESTABLISHED -> entry.state.value = SubscriptionState.Established
                    FAILED -> entry.state.value = SubscriptionState.Failed(
                        event.error?.toErrorInfo() ?: ErrorInfo(ErrorReason.CommandPermanentError)
                    )
                }
            }
        }
        // Emitted after the states change, so a waiter that wakes on this id sees them already
        // applied.
        message.correlationId?.let { terminalMessages.emit(it) }
    }

    private suspend fun handleRemoteEvent(eventType: String, message: JsonObject) {
        // Messages that lack an event object or its object_sid are logged and skipped.
        val event = message["event"] as? JsonObject ?: return logger.w { "Event without body: $message" }
        val entitySid = event["object_sid"]?.jsonPrimitive?.contentOrNull
            ?: return logger.w { "Event without object_sid: $message" }
        event["id"]?.jsonPrimitive?.longOrNull?.let { eventId ->
            // so that a subscription requested again asks only for the events after this one
            synchronized(lock) { entries[entitySid]?.subscription?.lastEventId = eventId }
        }
        // Emitted even for sids that have no entry.
        remoteEvents.emit(RemoteEvent(entitySid, eventType, event))
    }

    private companion object {
        const val EVENT_PROTOCOL_VERSION = 4
        /**
         * The most subscriptions sent in one request.
         */
        const val MAX_REQUESTS = 100
        const val ESTABLISHED = "subscription_established"
        const val FAILED = "subscription_failed"
        const val CANCELED = "subscription_canceled"
        val MIN_RETRY_DELAY = 1.seconds
        val MAX_RETRY_DELAY = 30.seconds
    }
}
