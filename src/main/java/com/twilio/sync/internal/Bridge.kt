/*
 * A ClientBridge builds the core client and runs every Java request through report, which launches
 * it on the client's scope. Opening an object yields a Handle holding the entity, its event jobs
 * and the last data seen per item. A change this client makes is wrapped in own or OwnMutator,
 * which record it in the bridge as expected. When the matching event arrives, Handle.context
 * consumes that record and marks the event local. Cursor and Page walk list or map items through
 * SyncIterator queries.
 */
@file:JvmName("Bridge")

package com.twilio.sync.internal

import android.os.Handler
import com.twilio.sync.EventContext
import com.twilio.sync.SuccessListener
import com.twilio.sync.SyncClient.ConnectionState
import com.twilio.sync.SyncClient.SyncClientListener
import com.twilio.sync.SyncDocumentObserver
import com.twilio.sync.SyncListObserver
import com.twilio.sync.SyncMapObserver
import com.twilio.sync.SyncMutator
import com.twilio.sync.SyncOptions
import com.twilio.sync.SyncStreamObserver
import com.twilio.sync.client.SyncClient
import com.twilio.sync.client.createSyncClient
import com.twilio.sync.entities.SyncDocument
import com.twilio.sync.entities.SyncList
import com.twilio.sync.entities.SyncMap
import com.twilio.sync.entities.SyncStream
import com.twilio.sync.subscriptions.SubscriptionState
import com.twilio.sync.twilsock.TwilsockWrapper
import com.twilio.sync.utils.QueryOrder
import com.twilio.sync.utils.SyncConfig
import com.twilio.sync.utils.SyncIterator
import com.twilio.sync.utils.forEach
import com.twilio.twilsock.util.ClientMetadata
import com.twilio.util.ErrorInfo
import com.twilio.util.ErrorReason
import com.twilio.util.json
import com.twilio.util.toTwilioException
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import com.twilio.sync.SyncClient as JavaSyncClient
import com.twilio.sync.SyncList as JavaSyncList
import com.twilio.sync.SyncMap as JavaSyncMap

// The Java API's way into the Kotlin core. Java can't call suspend functions, collect flows or pass
// Durations: each call here runs on the client's coroutine scope and reports through the SuccessListener
// it is given. JSON crosses as text, dates as epoch millis, TTLs as seconds with 0 for no expiry.

fun toJSONObject(data: JsonObject) = JSONObject(data.toString())

fun toDate(instant: Instant) = Date(instant.toEpochMilliseconds())

/**
 * Crosses from org.json to kotlinx by serialising to text and parsing it again, so the result
 * shares nothing with the caller's JSONObject.
 */
private fun JSONObject.toJsonObject() = json.parseToJsonElement(toString()).jsonObject

/**
 * INFINITE_DURATION maps to an unlimited Duration; any other count is taken as seconds, e.g. 60
 * gives a 60-second Duration.
 */
private fun ttl(seconds: Int) = if (seconds == SyncOptions.INFINITE_DURATION) Duration.INFINITE else seconds.seconds

/**
 * Every failure reaching a Java listener is converted here, with ErrorReason.Unknown passed to the
 * conversion.
 */
private fun Throwable.toErrorInfo() = toTwilioException(ErrorReason.Unknown).errorInfo

/** A change this client makes: of item [id] (null: the entity itself, [AnyItem]: a list item yet to be added)
 * to [data] (null: a removal). Its event is local. */
internal data class OwnChange(val sid: String, val id: Any?, val data: JsonObject?)

/**
 * Id of an item whose index is unknown before the add. isLocal lets an event for any item id match
 * it when the data is equal.
 */
internal object AnyItem

/**
 * The core's client behind a Java SyncClient, with the transport the Java client keeps the token of. It reports
 * [javaClient] to [listener] once the core client is ready.
 */
class ClientBridge(
    javaClient: JavaSyncClient,
    token: String,
    region: String,
    clientMetadata: ClientMetadata,
    certificates: String,
    listener: SuccessListener<JavaSyncClient>,
) {
    /**
     * The SupervisorJob keeps one failing request from cancelling the other coroutines launched
     * here.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val twilsock = TwilsockWrapper(scope, token, clientMetadata, certificates)
    /**
     * Set by the init coroutine on a Default thread and read by open on others. It stays null
     * until creation succeeds, so an open before then fails at checkNotNull and is reported to
     * that open's listener.
     */
    @Volatile private var client: SyncClient? = null
    /**
     * Holds one entry per observer for each expected change, so duplicates are normal.
     * Synchronising on this list guards both it and watched.
     */
    private val ownChanges = mutableListOf<OwnChange>()
    // How many observers watch each sid: only a watched object gets events, so only its changes are kept.
    private val watched = HashMap<String, Int>()

    init {
        // Creation runs in a coroutine, so the constructor returns at once. The Java client
        // reaches listener only through onSuccess or onError.
        report(listener) {
            try {
                client = createSyncClient(true, SyncConfig(region), clientMetadata, twilsock.twilsock) { twilsock.token }
            } catch (t: Throwable) {
                // A failed creation disconnects the transport and cancels the scope before the
                // error is rethrown. runCatching in report still catches it and calls
                // listener.onError.
                dispose()
                throw t
            }
            javaClient
        }
    }

    val connectionState: ConnectionState get() = twilsock.connectionState

    fun setListener(listener: SyncClientListener) = twilsock.setListener(listener)

    /**
     * updateToken has no value to hand back, so the Void listener gets null on success.
     */
    fun updateToken(token: String, listener: SuccessListener<Void?>) = report(listener) {
        twilsock.updateToken(token)
        null
    }

    fun reconnect() = twilsock.reconnect()

    /**
     * Only the core client is shut down here, and only if it was created. Disconnecting the
     * transport and cancelling the scope is left to dispose.
     */
    fun shutdown() {
        client?.shutdown()
    }

    fun dispose() {
        twilsock.disconnect()
        scope.cancel()
    }

    /**
     * Gives open the document factories for each open mode. With an observer, the document's data
     * is tracked in known under its sid for the previous-data callbacks. Without one, it only
     * stays subscribed.
     */
    fun <J : com.twilio.sync.SyncDocument> openDocument(
        options: SyncOptions, observer: SyncDocumentObserver?, wrap: Function<Handle<SyncDocument>, J>,
        listener: SuccessListener<J>,
    ) = open(options, wrap, null, listener, { documents.create(it, ttl(options.ttl)) },
        { documents.openOrCreate(it, ttl(options.ttl)) }, { documents.openExisting(it) }, { it.sid },
    ) { document ->
        if (observer != null) {
            // Seeded before watching starts, so the first update can report the opening data as
            // old.
            known[sid] = entity.data
            val events = entity.events
            // The removal callback is given the last data seen of the document, read when the
            // removal is handled.
            watch(events.onSubscriptionStateChanged, events.onRemoved, { observer.onRemoved(it, known[sid]?.let(::toJSONObject)) },
                observer::onErrorOccurred, { observer.onOpened(document) }) {
                // Runs in the emitting thread. known is swapped and the own change consumed in
                // event order, and only the posting moves to the observer's thread.
                deliver(events.onUpdated) {
                    val data = it.data
                    val old = known.put(sid, data)
                    val context = context(null, data)
                    post { observer.onUpdated(context, toJSONObject(data), old?.let(::toJSONObject)) }
                }
            }
        } else {
            // No observer: keep collecting the subscription state so the data stays current.
            subscribe(entity.events.onSubscriptionStateChanged)
        }
    }

    /**
     * Items of a list are keyed by their index, both in known and in the OwnChange ids of the item
     * functions below.
     */
    fun <J : JavaSyncList> openList(
        options: SyncOptions, observer: SyncListObserver?, wrap: Function<Handle<SyncList>, J>,
        toItem: Function<SyncList.Item, JavaSyncList.Item>, listener: SuccessListener<J>,
    ) = open(options, wrap, toItem, listener, { lists.create(it, ttl(options.ttl)) },
        { lists.openOrCreate(it, ttl(options.ttl)) }, { lists.openExisting(it) }, { it.sid },
    ) { list ->
        if (observer != null) {
            val events = entity.events
            watch(events.onSubscriptionStateChanged, events.onRemoved, observer::onCollectionRemoved,
                observer::onErrorOccurred, { observer.onOpened(list) }) {
                // List items go to Java through the toItem Function stored in the Handle; a
                // removal reports only the index and the old data.
                watchItems(events.onItemAdded, events.onItemUpdated, events.onItemRemoved, { it.index }, { it.data },
                    { c, item -> observer.onItemAdded(c, java(item)) },
                    { c, item, old -> observer.onItemUpdated(c, java(item), old) },
                    { c, item, old -> observer.onItemRemoved(c, item.index, old) })
            }
        } else {
            subscribe(entity.events.onSubscriptionStateChanged)
        }
    }

    /**
     * Items of a map are keyed by their key, matching the ids setItem, mutateItem and removeItem
     * record for maps.
     */
    fun <J : JavaSyncMap> openMap(
        options: SyncOptions, observer: SyncMapObserver?, wrap: Function<Handle<SyncMap>, J>,
        toItem: Function<SyncMap.Item, JavaSyncMap.Item>, listener: SuccessListener<J>,
    ) = open(options, wrap, toItem, listener, { maps.create(it, ttl(options.ttl)) },
        { maps.openOrCreate(it, ttl(options.ttl)) }, { maps.openExisting(it) }, { it.sid },
    ) { map ->
        if (observer != null) {
            val events = entity.events
            watch(events.onSubscriptionStateChanged, events.onRemoved, observer::onCollectionRemoved,
                observer::onErrorOccurred, { observer.onOpened(map) }) {
                watchItems(events.onItemAdded, events.onItemUpdated, events.onItemRemoved, { it.key }, { it.data },
                    { c, item -> observer.onItemAdded(c, java(item)) },
                    { c, item, old -> observer.onItemUpdated(c, java(item), old) },
                    { c, item, old -> observer.onItemRemoved(c, item.key, old) })
            }
        } else {
            subscribe(entity.events.onSubscriptionStateChanged)
        }
    }

    /**
     * Messages have no item id, so context(null, data) matches the OwnChange(sid, null, json) that
     * publishMessage records.
     */
    fun <J : com.twilio.sync.SyncStream> openStream(
        options: SyncOptions, observer: SyncStreamObserver?, wrap: Function<Handle<SyncStream>, J>,
        toMessage: Function<SyncStream.Message, com.twilio.sync.SyncStream.Message>, listener: SuccessListener<J>,
    ) = open(options, wrap, toMessage, listener, { streams.create(it, ttl(options.ttl)) },
        { streams.openOrCreate(it, ttl(options.ttl)) }, { streams.openExisting(it) }, { it.sid },
    ) { stream ->
        if (observer != null) {
            val events = entity.events
            watch(events.onSubscriptionStateChanged, events.onRemoved, observer::onRemoved,
                observer::onErrorOccurred, { observer.onOpened(stream) }) {
                deliver(events.onMessagePublished) {
                    val context = context(null, it.data)
                    post { observer.onMessagePublished(context, java(it)) }
                }
            }
        } else {
            subscribe(entity.events.onSubscriptionStateChanged)
        }
    }

    /** Opens as [options] say (without a name: a new object known by its sid), then lets [observe] hook
     * the observer before the Java object goes to [listener]. */
    private fun <E : Any, J> open(
        options: SyncOptions,
        wrap: Function<Handle<E>, J>,
        toJava: Function<*, *>?,
        listener: SuccessListener<J>,
        create: suspend SyncClient.(String?) -> E,
        openOrCreate: suspend SyncClient.(String) -> E,
        openExisting: suspend SyncClient.(String) -> E,
        sid: (E) -> String,
        observe: suspend Handle<E>.(J) -> Unit,
    ) {
        // Taken on the caller's thread before launching. Inside the coroutine the Default thread
        // has no Looper, so callbacks would otherwise all go to the main thread.
        val handler = HandlerUtil.setupListenerHandler()
        report(listener) {
            // Fails with IllegalStateException, reported to listener, while the client is not yet
            // created or its creation failed.
            val client = checkNotNull(client)
            val name = options.sidOrUniqueName
            // The when covers every OpenMode, and each branch calls the matching factory passed in
            // by the caller.
            val entity = when (options.openMode) {
                SyncOptions.OpenMode.CREATE_NEW -> client.create(name)
                SyncOptions.OpenMode.OPEN_EXISTING -> client.openExisting(name)
                SyncOptions.OpenMode.OPEN_OR_CREATE -> client.openOrCreate(name)
            }
            // The sid comes from the entity rather than the options, so objects created without a
            // name still match their own changes.
            val handle = Handle(this, entity, sid(entity), handler, toJava)
            // observe runs before the Java object is returned to report. With an observer, watch
            // first waits for the subscription to leave Pending, so listener.onSuccess comes only
            // after that.
            wrap.apply(handle).also { handle.observe(it) }
        }
    }

    internal fun <T> report(listener: SuccessListener<T>, block: suspend () -> T) {
        // Started even after shutdown, so that the listener hears of the failure
        scope.launch(start = CoroutineStart.ATOMIC) {
            // runCatching also catches CancellationException, so a cancelled request still ends in
            // onError. Either way the listener runs on a Default thread, not on the caller's
            // Handler.
            runCatching { block() }.fold(listener::onSuccess) { listener.onError(it.toErrorInfo()) }
        }
    }

    /**
     * Must come before expect for the same sid: expect keeps copies only for sids counted here.
     */
    internal fun watch(sid: String) = synchronized(ownChanges) { watched[sid] = (watched[sid] ?: 0) + 1 }

    internal fun unwatch(sid: String) = synchronized(ownChanges) {
        // getValue throws for a sid that has no count, so each unwatch must follow a watch; close
        // ensures this by unwatching only when events is set.
        val count = watched.getValue(sid) - 1
        if (count > 0) {
            watched[sid] = count
        } else {
            watched -= sid
            // With no observer left, no event will consume these expected changes, so they are
            // dropped.
            ownChanges.removeAll { it.sid == sid }
        }
    }

    // Kept once for each observer of the sid, as each of them takes it from here with its event
    internal fun expect(change: OwnChange) = synchronized(ownChanges) { repeat(watched[change.sid] ?: 0) { ownChanges += change } }

    /**
     * List.remove drops the first equal entry once per observer. A copy an event has already
     * consumed is simply not found.
     */
    internal fun forget(change: OwnChange) = synchronized(ownChanges) { repeat(watched[change.sid] ?: 0) { ownChanges.remove(change) } }

    internal fun isLocal(sid: String, id: Any?, data: JsonObject?) = synchronized(ownChanges) {
        // An exact match is tried first. For an item event it then tries AnyItem: addItem records
        // (sid, AnyItem, json), and the added event for index 5 with that json misses (sid, 5,
        // json) but removes the AnyItem entry. Either way one entry is consumed, so each recorded
        // copy marks a single event local.
        ownChanges.remove(OwnChange(sid, id, data)) || id != null && ownChanges.remove(OwnChange(sid, AnyItem, data))
    }
}

/**
 * An opened document, list, map or stream of the core, as a Java object holds it. While an observer watches
 * it, [known] keeps the last data seen of each item (of the document under its sid) for the callbacks that
 * tell the previous data.
 */
class Handle<E : Any> internal constructor(
    internal val client: ClientBridge,
    val entity: E,
    internal val sid: String,
    private val handler: Handler,
    private val toJava: Function<*, *>?,
) {
    /**
     * Set only by watch. close cancels it and unwatches only when it is non-null.
     */
    @Volatile internal var events: Job? = null
    /**
     * Set only by subscribe, for an object opened without an observer.
     */
    @Volatile internal var subscription: Job? = null
    /**
     * Written from emitting threads and from watch's initial query. Keys are list indexes, map
     * keys, or the sid for a document.
     */
    internal val known = ConcurrentHashMap<Any, JsonObject>()

    @Suppress("UNCHECKED_CAST")
    internal fun <T> java(item: Any): T = (toJava as Function<Any, T>).apply(item)

    internal fun post(block: () -> Unit) {
        // Runs block on the Looper of the thread that called open, so observer callbacks come in
        // the order posted.
        handler.post(block)
    }

    /**
     * Consumes a matching expected change, so it is called exactly once per event, in the emitting
     * thread before posting.
     */
    internal fun context(id: Any?, data: JsonObject?) = EventContext.create(client.isLocal(sid, id, data))

    internal fun <T> launch(listener: SuccessListener<T>, block: suspend Handle<E>.() -> T) =
        client.report(listener) { block() }

    /** Runs [block] as this client's change of item [id] to [data] (see [OwnChange]). */
    internal suspend fun <T> own(id: Any?, data: JsonObject?, block: suspend () -> T): T {
        // Recorded before block runs, since the change's own event may arrive while the request is
        // still in flight. On success the copies wait for their events; on failure no event will
        // come, so they are forgotten.
        val change = OwnChange(sid, id, data).also(client::expect)
        return try {
            block()
        } catch (t: Throwable) {
            client.forget(change)
            throw t
        }
    }

    /** Keeps an object that no observer watches subscribed, so that its data follows other clients' changes. */
    internal fun subscribe(state: Flow<*>) {
        // Kept so close can cancel the collection.
        subscription = client.scope.launch { state.collect() }
    }

    /** Starts [collectors], the removal and the error reports of [state]; once subscribed, fills [known] and
     * calls [onOpened]. */
    internal suspend fun watch(
        state: StateFlow<SubscriptionState>,
        removed: Flow<*>,
        onRemoved: (EventContext) -> Unit,
        onError: (ErrorInfo) -> Unit,
        onOpened: () -> Unit,
        collectors: CoroutineScope.() -> Unit,
    ) {
        // Counted before the collectors start, so own changes made from now on are kept for this
        // observer's events.
        client.watch(sid)
        // UNDISPATCHED runs this block at once in the current thread up to its first suspension.
        // The undispatched deliver collectors inside it are therefore subscribed before watch goes
        // on to wait for the state.
        events = client.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            collectors()
            deliver(removed) {
                val context = context(null, null)
                post { onRemoved(context) }
            }
            // Every Failed value seen, including ones after opening, is posted to onError.
            state.collect { if (it is SubscriptionState.Failed) post { onError(it.errorInfo) } }
        }
        // The call waits for the first state other than Pending. Any other outcome than
        // Established returns without filling known or calling onOpened; the collector above
        // reports a Failed state.
        if (state.first { it != SubscriptionState.Pending } != SubscriptionState.Established) return
        when (val e = entity) {
            is SyncList -> e.queryItems().forEach { known.putIfAbsent(it.index, it.data) }
            is SyncMap -> e.queryItems().forEach { known.putIfAbsent(it.key, it.data) }
        }
        // Posted after known is filled, so previous-data lookups work from the first callback
        // onward.
        post(onOpened)
    }

    /** Runs [block] for each event in the thread that emits it, before a later update can replace what it hands on. */
    internal fun <T> CoroutineScope.deliver(flow: Flow<T>, block: (T) -> Unit) {
        // Unconfined with UNDISPATCHED makes block run inside the emitter's call, one event at a
        // time.
        launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { flow.collect { block(it) } }
    }

    internal fun <T> CoroutineScope.watchItems(
        added: Flow<T>,
        updated: Flow<T>,
        removed: Flow<T>,
        id: (T) -> Any,
        data: (T) -> JsonObject,
        onAdded: (EventContext, T) -> Unit,
        onUpdated: (EventContext, T, JSONObject?) -> Unit,
        onRemoved: (EventContext, T, JSONObject) -> Unit,
    ) {
        deliver(added) {
            // An added item's data is stored first, so a later update or removal can report it as
            // old.
            known[id(it)] = data(it)
            val context = context(id(it), data(it))
            post { onAdded(context, it) }
        }
        deliver(updated) {
            // old is null for an item not seen before, e.g. one added before the initial query
            // found it.
            val old = known.put(id(it), data(it))
            val context = context(id(it), data(it))
            post { onUpdated(context, it, old?.let(::toJSONObject)) }
        }
        deliver(removed) {
            // An item never seen falls back to the data the removal event carries, so onRemoved
            // always gets old data.
            val old = known.remove(id(it)) ?: data(it)
            // Null data matches the OwnChange(sid, id, null) that removeItem records.
            val context = context(id(it), null)
            post { onRemoved(context, it, toJSONObject(old)) }
        }
    }
}

/** A mutator run as this client's change of item [id]: the data it returned last is what gets written. */
private class OwnMutator(
    private val handle: Handle<*>,
    private val id: Any?,
    private val mutate: (JsonObject) -> JsonObject?,
) : suspend (JsonObject) -> JsonObject? {
    /**
     * Volatile since it is written during the mutation and read afterwards by the perform block.
     */
    @Volatile var result: JsonObject? = null

    override suspend fun invoke(current: JsonObject): JsonObject? {
        // The mutation may run more than once; each run withdraws the change the previous run
        // expected. Only the last returned data stays expected, e.g. two runs returning A then B
        // leave just (sid, id, B).
        forgetResult()
        // A null result aborts the mutation, so no change is expected for it.
        result = mutate(current)?.also { handle.client.expect(OwnChange(handle.sid, id, it)) }
        return result
    }

    suspend fun <T> perform(block: suspend (OwnMutator) -> T): T = try {
        block(this)
    } catch (t: Throwable) {
        // A failed mutation produces no event, so its last expected change is dropped.
        forgetResult()
        throw t
    }

    private fun forgetResult() {
        result?.let { handle.client.forget(OwnChange(handle.sid, id, it)) }
    }
}

private fun Handle<*>.mutator(id: Any?, mutator: SyncMutator) =
    OwnMutator(this, id) { mutator.onApplied(toJSONObject(it))?.toJsonObject() }

fun close(handle: Handle<*>) {
    // The order matters: the event jobs stop and the watch count drops before the entity is
    // closed.
    handle.subscription?.cancel()
    handle.events?.let {
        it.cancel()
        handle.client.unwatch(handle.sid)
    }
    when (val e = handle.entity) {
        is SyncDocument -> e.close()
        is SyncList -> e.close()
        is SyncMap -> e.close()
        is SyncStream -> e.close()
    }
}

fun setTtl(handle: Handle<*>, ttl: Int, listener: SuccessListener<Void?>) = handle.launch(listener) {
    when (val e = entity) {
        is SyncDocument -> own(null, e.data) { e.setTtl(ttl(ttl)) }
        is SyncList -> e.setTtl(ttl(ttl))
        is SyncMap -> e.setTtl(ttl(ttl))
        is SyncStream -> e.setTtl(ttl(ttl))
    }
    // null is the success value for the Void listener.
    null
}

fun remove(handle: Handle<*>, listener: SuccessListener<Void?>) = handle.launch(listener) {
    // (sid, null, null) matches the removal event's context(null, null) in watch, for all four
    // object types.
    own(null, null) {
        when (val e = entity) {
            is SyncDocument -> e.removeDocument()
            is SyncList -> e.removeList()
            is SyncMap -> e.removeMap()
            is SyncStream -> e.removeStream()
        }
    }
    null
}

fun setData(document: Handle<SyncDocument>, data: JSONObject, ttl: Int?, listener: SuccessListener<JSONObject>) {
    // Parsed on the caller's thread at call time, so later edits to the caller's JSONObject do not
    // reach the request.
    val json = data.toJsonObject()
    document.launch(listener) {
        own(null, json) { if (ttl == null) entity.setData(json) else entity.setDataWithTtl(json, ttl(ttl)) }
        // Reports the data that was sent, not data read back.
        toJSONObject(json)
    }
}

fun mutateData(document: Handle<SyncDocument>, mutator: SyncMutator, ttl: Int?, listener: SuccessListener<JSONObject>) =
    document.launch(listener) {
        document.mutator(null, mutator).perform {
            if (ttl == null) entity.mutateData(it) else entity.mutateDataWithTtl(ttl(ttl), it)
            // If the mutator returned null, the result is the document's current data instead.
            toJSONObject(it.result ?: entity.data)
        }
    }

fun publishMessage(stream: Handle<SyncStream>, data: JSONObject, listener: SuccessListener<String>) {
    val json = data.toJsonObject()
    // The listener gets the sid of the published message.
    stream.launch(listener) { own(null, json) { entity.publishMessage(json).sid } }
}

fun addItem(list: Handle<SyncList>, data: JSONObject, ttl: Int?, listener: SuccessListener<JavaSyncList.Item>) {
    val json = data.toJsonObject()
    list.launch(listener) {
        // AnyItem stands in for the index, which the add has yet to assign.
        java(own(AnyItem, json) { if (ttl == null) entity.addItem(json) else entity.addItemWithTtl(json, ttl(ttl)) })
    }
}

/**
 * Reads record no own change, since they produce no event.
 */
fun getItem(list: Handle<SyncList>, index: Long, listener: SuccessListener<JavaSyncList.Item>) =
    list.launch(listener) { java(entity.getItem(index)) }

fun getItem(map: Handle<SyncMap>, key: String, listener: SuccessListener<JavaSyncMap.Item>) =
    map.launch(listener) { java(entity.getItem(key)) }

fun setItem(list: Handle<SyncList>, index: Long, data: JSONObject, ttl: Int?, listener: SuccessListener<JavaSyncList.Item>) {
    val json = data.toJsonObject()
    list.launch(listener) {
        // The index is the item id, matching the item events' id { it.index }.
        java(own(index, json) {
            if (ttl == null) entity.setItem(index, json) else entity.setItemWithTtl(index, json, ttl(ttl))
        })
    }
}

fun setItem(map: Handle<SyncMap>, key: String, data: JSONObject, ttl: Int?, listener: SuccessListener<JavaSyncMap.Item>) {
    val json = data.toJsonObject()
    map.launch(listener) {
        // The key is the item id, matching the map item events' id { it.key }.
        java(own(key, json) { if (ttl == null) entity.setItem(key, json) else entity.setItemWithTtl(key, json, ttl(ttl)) })
    }
}

fun mutateItem(
    list: Handle<SyncList>, index: Long, mutator: SyncMutator, ttl: Int?, listener: SuccessListener<JavaSyncList.Item>,
) = list.launch(listener) {
    // The index is the id the mutator records its result under; the Java item is built from what
    // mutateItem returns.
    java(list.mutator(index, mutator).perform {
        if (ttl == null) entity.mutateItem(index, it) else entity.mutateItemWithTtl(index, ttl(ttl), it)
    })
}

fun mutateItem(
    map: Handle<SyncMap>, key: String, mutator: SyncMutator, ttl: Int?, listener: SuccessListener<JavaSyncMap.Item>,
) = map.launch(listener) {
    // The key is the id each mutator result is recorded under; the Java item is built from what
    // mutateItem returns.
    java(map.mutator(key, mutator).perform {
        if (ttl == null) entity.mutateItem(key, it) else entity.mutateItemWithTtl(key, ttl(ttl), it)
    })
}

/** Sets the TTL of one item, its data unchanged. */
fun setItemTtl(list: Handle<SyncList>, index: Long, ttl: Int, listener: SuccessListener<Void?>) = list.launch(listener) {
    // The identity mutator writes back the current data, so the recorded change (sid, index,
    // current data) matches the update event.
    OwnMutator(list, index) { it }.perform { entity.mutateItemWithTtl(index, ttl(ttl), it) }
    null
}

/** Sets the TTL of one item, its data unchanged. */
fun setItemTtl(map: Handle<SyncMap>, key: String, ttl: Int, listener: SuccessListener<Void?>) = map.launch(listener) {
    // Read and written back rather than mutated: a map mutate would create a missing item
    val data = entity.getItem(key, useCache = false).data
    // The read data is recorded as the change, so the TTL update's event counts as local.
    own(key, data) { entity.setItemWithTtl(key, data, ttl(ttl)) }
    null
}

fun removeItem(list: Handle<SyncList>, index: Long, listener: SuccessListener<Void?>) = list.launch(listener) {
    // The null data matches the removal event's context(index, null).
    own(index, null) { entity.removeItem(index) }
    null
}

fun removeItem(map: Handle<SyncMap>, key: String, listener: SuccessListener<Void?>) = map.launch(listener) {
    // The null data matches the removal event's context(key, null).
    own(key, null) { entity.removeItem(key) }
    null
}

/**
 * start is a Long index for a list and a String key for a map; any handle that is not a list is
 * treated as a map.
 */
private fun Handle<*>.query(start: Any?, includeStart: Boolean, order: QueryOrder, pageSize: Int): SyncIterator<*> =
    when (val e = entity) {
        is SyncList -> e.queryItems(start as Long?, includeStart, order, pageSize)
        else -> (e as SyncMap).queryItems(start as String?, includeStart, order, pageSize)
    }

/**
 * Gives the id a page keeps as its bound: the index for a list item, otherwise the key of a map
 * item.
 */
private fun idOf(item: Any?): Any = if (item is SyncList.Item) item.index else (item as SyncMap.Item).key

/** Iterates the items of a list or a map; [getItem] is null past the last one. */
class Cursor<I> internal constructor(private val handle: Handle<*>, private val iterator: SyncIterator<*>) {
    /**
     * Replaced on each advance, and null once the iterator is exhausted.
     */
    @Volatile var item: I? = null
        private set

    /**
     * The listener gets self, the Java cursor, once item holds the next element.
     */
    fun <T> next(self: T, listener: SuccessListener<T>) = handle.client.report(listener) {
        advance()
        self
    }

    internal suspend fun advance() {
        // next() is asserted non-null whenever hasNext is true; the item is converted to its Java
        // form here.
        item = if (iterator.hasNext()) handle.java(iterator.next()!!) else null
    }

    /**
     * Releases the underlying SyncIterator.
     */
    fun close() = iterator.close()
}

/** Reports an iterator already on the first item of the list or map. */
fun <I, J> getItems(handle: Handle<*>, wrap: Function<Cursor<I>, J>, listener: SuccessListener<J>) =
    handle.launch(listener) { wrap.apply(Cursor<I>(this, query(null, true, QueryOrder.Ascending, 100)).apply { advance() }) }

/** One page of items in the query's [order]; the next page goes on in that order, the previous one back. */
class Page<I> internal constructor(
    private val handle: Handle<*>,
    private val order: QueryOrder,
    val pageSize: Long,
    val items: ArrayList<I>,
    private val first: Any?,
    private val last: Any?,
    val hasNextPage: Boolean,
    val hasPreviousPage: Boolean,
) {
    fun <P> request(next: Boolean, wrap: Function<Page<I>, P>, listener: SuccessListener<P>) {
        // A missing page is reported at once on the calling thread, with nothing launched.
        if (if (next) !hasNextPage else !hasPreviousPage) {
            listener.onError(ErrorInfo(ErrorReason.IteratorError, message = "No ${if (next) "next" else "previous"} page"))
            return
        }
        // Next pages start after last and previous pages before first, both with includeStart
        // false, in the order the first page used.
        handle.launch(listener) { wrap.apply(loadPage(if (next) last else first, false, order, next, pageSize)) }
    }
}

/**
 * A backward page queries in the opposite order of the page's own.
 */
private fun QueryOrder.reversed() = if (this == QueryOrder.Ascending) QueryOrder.Descending else QueryOrder.Ascending

/** Loads [pageSize] items from [start] going forward in [order] or, when not [forward], back against it. */
private suspend fun <I> Handle<*>.loadPage(start: Any?, includeStart: Boolean, order: QueryOrder, forward: Boolean, pageSize: Long): Page<I> {
    // A one-item query past from, with from excluded. A null bound, i.e. an empty page with no
    // start, counts as nothing further.
    suspend fun exists(from: Any?, order: QueryOrder) =
        from != null && query(from, false, order, 1).run { try { hasNext() } finally { close() } }

    // Example: items 0..9, ascending, pageSize 3. A previous request from a page starting at 3
    // queries descending from 3 exclusive and finds 2, 1, 0.
    val iterator = query(start, includeStart, if (forward) order else order.reversed(), pageSize.toInt())
    val found = ArrayList<Any>()
    val more = try {
        // Stops at pageSize items. more then tells whether items remain beyond the page in the
        // direction queried.
        while (found.size < pageSize && iterator.hasNext()) found += iterator.next()!!
        iterator.hasNext()
    } finally {
        iterator.close()
    }
    // Restores the page's own order, e.g. 2, 1, 0 becomes 0, 1, 2.
    if (!forward) found.reverse()
    // An empty page keeps start as both bounds, so requests from it resume at the same point.
    val first = found.firstOrNull()?.let(::idOf) ?: start
    val last = found.lastOrNull()?.let(::idOf) ?: start
    // In the forward direction more gives hasNextPage, and hasPreviousPage needs a probe. The
    // first page of 0..9 gets first 0 and last 2, more true, and exists(0, Descending) false.
    // Backward it is the other way round: the page 0, 1, 2 gets hasPreviousPage false from more
    // and hasNextPage true from exists(2, Ascending).
    return Page(
        this, order, pageSize, found.mapTo(ArrayList()) { java<I>(it) }, first, last,
        hasNextPage = if (forward) more else exists(last, order),
        hasPreviousPage = if (forward) exists(first, order.reversed()) else more,
    )
}

/** Reports the first page of a list or a map from [start] (null: its beginning). */
fun <I, P> queryItems(
    handle: Handle<*>, start: Any?, descending: Boolean, pageSize: Long, wrap: Function<Page<I>, P>, listener: SuccessListener<P>,
) = handle.launch(listener) {
    val order = if (descending) QueryOrder.Descending else QueryOrder.Ascending
    // The first page includes start itself when it exists.
    wrap.apply(loadPage<I>(start, true, order, true, pageSize))
}
