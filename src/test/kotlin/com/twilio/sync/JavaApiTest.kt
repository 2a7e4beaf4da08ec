/*
 * Drives the public Java API under Robolectric. Each test creates clients through
 * SyncClient.create with freshly built tokens and makes calls through listener callbacks. The
 * call, page and waitFor helpers block the test thread while idling the main looper, so callbacks
 * posted there can run. Every client made by client() is recorded and shut down after the test,
 * and SyncServiceStandIn.reset() runs after it too. Observer tests open the same object from two
 * clients, so that events caused by the observing client (isLocal true) can be told apart from
 * events caused by the other client (isLocal false).
 */
package com.twilio.sync

import android.app.Activity
import android.content.ComponentCallbacks2
import android.os.Looper
import com.twilio.sync.SyncClient.ConnectionState
import com.twilio.sync.internal.ClientBridge
import com.twilio.sync.service.SyncServiceStandIn
import com.twilio.util.ErrorInfo
import com.twilio.util.Logger
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Java API over the Kotlin core and the service stand-in. */
@RunWith(RobolectricTestRunner::class)
class JavaApiTest {
    /**
     * Robolectric's application; it is passed to every SyncClient.create and receives onTrimMemory
     * in the foreground test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every client created by client() is appended here so that tearDown can shut it down, even
     * when a test fails early.
     */
    private val clients = mutableListOf<SyncClient>()

    @After
    fun tearDown() {
        // Each shutdown is wrapped in runCatching because a test may already have shut its client
        // down, and a second shutdown throws IllegalStateException.
        clients.forEach { runCatching { it.shutdown() } }
        SyncServiceStandIn.reset()
    }

    /**
     * Builds a three-part token whose middle part is URL-safe Base64 JSON holding exp and
     * identity. exp is now in epoch seconds plus expiresIn; for example, if now is 1 000 000 s,
     * the default gives 1 003 600, and -10 gives a token that expired ten seconds ago. The
     * identity is random unless one is given, so two clients never share one.
     */
    private fun token(expiresIn: Long = 3600, identity: String = UUID.randomUUID().toString()) = "e30." +
        Base64.getUrlEncoder().encodeToString("""{"exp":${System.currentTimeMillis() / 1000 + expiresIn},"identity":"$identity"}""".toByteArray()) + ".sig"

    private fun waitFor(condition: () -> Boolean) {
        // The deadline is 10 000 ms from the first call.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // The looper is idled before every check so that listener callbacks posted to the main
            // looper run before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The condition is tested once more after the deadline has passed, and only then does
            // this throw IllegalStateException with the message "timed out".
            check(System.currentTimeMillis() < end) { "timed out" }
            // A short sleep between polls lets work on background threads move on.
            Thread.sleep(5)
        }
    }

    /** Runs [call] with a listener and waits for its result; an error becomes an [ErrorException]. */
    private fun <T> call(call: (SuccessListener<T>) -> Unit): T {
        // Written from inside the listener; null means that no callback has arrived yet, and a
        // result is set by whichever of onSuccess or onError fires.
        var result: Result<T>? = null
        call(object : SuccessListener<T> {
            override fun onSuccess(value: T) { result = Result.success(value) }
            // Errors are wrapped in ErrorException so that tests can catch them with assertThrows
            // and read errorInfo.status.
            override fun onError(errorInfo: ErrorInfo) { result = Result.failure(ErrorException(errorInfo)) }
        })
        waitFor { result != null }
        // result is non-null once waitFor returns. getOrThrow hands back the value or rethrows the
        // ErrorException on the test thread.
        return result!!.getOrThrow()
    }

    /**
     * Carries the ErrorInfo so tests can check its status; the message is only its text.
     */
    private class ErrorException(val errorInfo: ErrorInfo) : Exception(errorInfo.toString())

    /**
     * Uses the default Properties unless others are given, and records the client for tearDown
     * only after creation has succeeded.
     */
    private fun client(props: SyncClient.Properties = SyncClient.Properties.defaultProperties()) =
        call<SyncClient> { SyncClient.create(app, token(), props, it) }.also { clients += it }

    private fun json(text: String) = JSONObject(text)

    /**
     * A SyncMutator whose onApplied returns whatever block returns for the current data.
     */
    private fun mutator(block: (JSONObject) -> JSONObject?) = object : SyncMutator() {
        override fun onApplied(current: JSONObject) = block(current)
    }

    /**
     * The four open helpers block until the open succeeds and throw ErrorException when it fails;
     * the observer is optional.
     */
    private fun openDoc(c: SyncClient, o: SyncOptions, obs: SyncDocumentObserver? = null) = call { c.openDocument(o, obs, it) }
    private fun openList(c: SyncClient, o: SyncOptions, obs: SyncListObserver? = null) = call { c.openList(o, obs, it) }
    private fun openMap(c: SyncClient, o: SyncOptions, obs: SyncMapObserver? = null) = call { c.openMap(o, obs, it) }
    private fun openStream(c: SyncClient, o: SyncOptions, obs: SyncStreamObserver? = null) = call { c.openStream(o, obs, it) }
    /**
     * Fresh default options, whose mode is CREATE_NEW, as the document test asserts.
     */
    private fun opts() = SyncOptions.create()

    @Test
    fun createsClientWithDefaultAndBuiltPropertiesAndRejectsNullArguments() {
        // connectionState is already CONNECTED by the time create's success listener has fired,
        // both with default properties and with built ones.
        assertEquals(ConnectionState.CONNECTED, client().connectionState)
        val props = SyncClient.Properties.builder().setRegion("eu1").setDeferCertificateTrustToPlatform(true).createProperties()
        assertEquals(ConnectionState.CONNECTED, client(props).connectionState)
        // A null listener or a null token throws IllegalStateException synchronously, before any
        // callback.
        assertThrows(IllegalStateException::class.java) { SyncClient.create(app, token(), props, null) }
        assertThrows(IllegalStateException::class.java) { SyncClient.create(app, null, props) {} }
        // A token that expired ten seconds ago is refused through onError, and the status is 401.
        val expired = assertThrows(ErrorException::class.java) { call<SyncClient> { SyncClient.create(app, token(-10), props, it) } }
        assertEquals(401, expired.errorInfo.status)
    }

    @Test
    fun setsLogLevelAndTellsSdkVersion() {
        SyncClient.setLogLevel(SyncClient.LogLevel.DEBUG)
        // setLogLevel writes the shared Logger.logLevel; this setting is not restored after the
        // test.
        assertEquals(SyncClient.LogLevel.DEBUG, Logger.logLevel)
        assertEquals(BuildConfig.VERSION_NAME, SyncClient.getSdkVersion())
    }

    @Test
    fun updatesTokenAndRejectsEmptyOrBadOnes() {
        val client = client()
        // For Void results only the arrival of onSuccess is checked.
        call<Void> { client.updateToken(token(), it) }
        // An empty token throws IllegalArgumentException synchronously, even with a null listener.
        // A malformed but non-empty token is instead refused through onError with status 401.
        assertThrows(IllegalArgumentException::class.java) { client.updateToken("", null) }
        val error = assertThrows(ErrorException::class.java) { call<Void> { client.updateToken("not a token", it) } }
        assertEquals(401, error.errorInfo.status)
    }

    @Test
    fun reportsConnectionStateAndTokenExpiry() {
        val client = client()
        val log = mutableListOf<String>()
        // The listener is set only after the client has connected; it records state changes by
        // name and the two token events as fixed strings.
        client.setListener(object : SyncClient.SyncClientListener {
            override fun onConnectionStateChanged(stateNow: ConnectionState) { log += "$stateNow" }
            override fun onTokenAboutToExpire() { log += "about to expire" }
            override fun onTokenExpired() { log += "expired" }
        })
        // A token two seconds from expiry makes both token callbacks fire well within waitFor's
        // ten-second limit.
        call<Void> { client.updateToken(token(expiresIn = 2), it) }
        waitFor { "expired" in log }
        // Exactly one state change, CONNECTED, comes before the two token events, and no further
        // state change arrives by the time "expired" does.
        assertEquals(listOf("CONNECTED", "about to expire", "expired"), log)
    }

    @Test
    fun reconnectsWhenTheAppComesBackToTheForeground() {
        val client = client()
        val states = mutableListOf<ConnectionState>()
        client.setListener(object : SyncClient.SyncClientListener {
            override fun onConnectionStateChanged(stateNow: ConnectionState) { states += stateNow }
        })
        // Reads the private nativeHandle field by reflection to reach the ClientBridge and its
        // twilsock, so the test can drop the connection directly.
        val bridge = SyncClientImpl::class.java.getDeclaredField("nativeHandle").apply { isAccessible = true }
            .get(client) as ClientBridge
        bridge.twilsock.disconnect()
        // The app has not yet been hidden, so creating this activity must not start a reconnect.
        Robolectric.buildActivity(Activity::class.java).create() // not backgrounded: no reconnect
        // TRIM_MEMORY_UI_HIDDEN marks the app as hidden, so the next activity creation counts as a
        // return to the foreground.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        Robolectric.buildActivity(Activity::class.java).create()
        // Waits on both the CONNECTED state and a count of four callbacks, so that the assertion
        // below sees the full list of callbacks.
        waitFor { client.connectionState == ConnectionState.CONNECTED && states.size == 4 }
        assertEquals(listOf(ConnectionState.CONNECTED, ConnectionState.DISCONNECTED, ConnectionState.CONNECTING, ConnectionState.CONNECTED), states)
    }

    @Test
    fun shutdownDisconnectsAndLaterCallsThrow() {
        val client = client()
        val document = openDoc(client, opts())
        // After shutdown the client reports DISCONNECTED at once.
        client.shutdown()
        assertEquals(ConnectionState.DISCONNECTED, client.connectionState)
        // Calls on objects that were opened before shutdown fail through onError. New calls on the
        // client, including a second shutdown, throw IllegalStateException instead.
        assertThrows(ErrorException::class.java) { call<JSONObject> { document.setData(json("{}"), it) } }
        assertThrows(IllegalStateException::class.java) { client.openDocument(opts(), null) {} }
        assertThrows(IllegalStateException::class.java) { client.shutdown() }
    }

    @Test
    fun documentsOpenByEachModeAndChange() {
        val client = client()
        // Creates "doc" with a TTL. Opening it by sid, by unique name, and by withUniqueName with
        // the default mode all resolve to this document.
        val created = openDoc(client, opts().createWithUniqueName("doc").withTtl(3600))
        assertEquals("doc", created.uniqueName)
        assertEquals(created.sid, openDoc(client, opts().openWithSidOrUniqueName(created.sid)).sid)
        assertEquals(created.sid, openDoc(client, opts().withUniqueName("doc")).sid)
        // withUniqueName with a name that does not exist yet gives a different sid, so this mode
        // both opens and creates.
        assertTrue(openDoc(client, opts().withUniqueName("new")).sid != created.sid)
        assertEquals(SyncOptions.OpenMode.CREATE_NEW, opts().openMode)
        // Without a name, the default CREATE_NEW options create a fresh document whose sid starts
        // with "ET".
        assertTrue(openDoc(client, opts()).sid.startsWith("ET"))

        assertEquals("""{"v":1}""", call<JSONObject> { created.setData(json("""{"v":1}"""), it) }.toString())
        // The mutator receives the current data {"v":1} and returns {"v":2}; a Metadata TTL of 60
        // is sent along with it.
        assertEquals("""{"v":2}""", call<JSONObject> { created.mutateData(mutator { JSONObject().put("v", it.getInt("v") + 1) }, SyncDocument.Metadata.withTtl(60), it) }.toString())
        // The data property already shows the mutated value without another request.
        assertEquals("""{"v":2}""", created.data.toString())
        call<Void> { created.setTtl(0, it) }
        call<Void> { created.removeDocument(it) }
        // Once the document is removed, its unique name no longer resolves, and opening it fails
        // with status 404.
        val missing = assertThrows(ErrorException::class.java) { openDoc(client, opts().openWithSidOrUniqueName("doc")) }
        assertEquals(404, missing.errorInfo.status)
        (created as SyncDocumentImpl).dispose()
        // After dispose, calls on the document throw IllegalStateException synchronously instead
        // of reaching a listener.
        assertThrows(IllegalStateException::class.java) { created.setTtl(1) {} }
    }

    @Test
    fun listsOpenByEachModeAndChangeItems() {
        val client = client()
        // withUniqueName creates "list" here, so calling createWithUniqueName on the same name
        // afterwards fails through onError.
        val list = openList(client, opts().withUniqueName("list"))
        assertEquals(list.sid, openList(client, opts().openWithSidOrUniqueName("list")).sid)
        assertThrows(ErrorException::class.java) { openList(client, opts().createWithUniqueName("list")) }

        // Indexes are assigned in order starting from 0; the second add also carries an item TTL
        // of 60.
        assertEquals(0L, call<SyncList.Item> { list.addItem(json("""{"n":0}"""), it) }.index)
        assertEquals(1L, call<SyncList.Item> { list.addItem(json("""{"n":1}"""), SyncList.Item.Metadata.withTtl(60), it) }.index)
        assertEquals("""{"n":5}""", call<SyncList.Item> { list.setItem(1, json("""{"n":5}"""), it) }.data.toString())
        // mutateItem reads the current {"n":5} at index 1, and the mutator writes {"n":6}.
        assertEquals("""{"n":6}""", call<SyncList.Item> { list.mutateItem(1, mutator { JSONObject().put("n", it.getInt("n") + 1) }, it) }.data.toString())
        call<Void> { list.setItemTtl(1, 60, it) }
        assertEquals("""{"n":6}""", call<SyncList.Item> { list.getItem(1, it) }.data.toString())
        call<Void> { list.removeItem(0, it) }
        // Once index 0 has been removed, getItem on it fails with status 404.
        assertEquals(404, assertThrows(ErrorException::class.java) { call<SyncList.Item> { list.getItem(0, it) } }.errorInfo.status)
        // A negative start position is rejected synchronously by the query options builder, before
        // any request is made.
        assertThrows(IllegalArgumentException::class.java) { list.queryOptions().withStartPosition(-1) }
        call<Void> { list.setTtl(60, it) }
        call<Void> { list.removeList(it) }
        // After removeList, the list can no longer be opened by its sid.
        assertThrows(ErrorException::class.java) { openList(client, opts().openWithSidOrUniqueName(list.sid)) }
    }

    @Test
    fun mapsOpenByEachModeAndChangeItems() {
        val client = client()
        val map = openMap(client, opts().createWithUniqueName("map"))
        // OPEN_OR_CREATE on an existing name opens that map, so the sid matches.
        assertEquals(map.sid, openMap(client, opts().withUniqueName("map", SyncOptions.OpenMode.OPEN_OR_CREATE)).sid)

        // setItem returns the stored item, which carries its key.
        assertEquals("a", call<SyncMap.Item> { map.setItem("a", json("""{"n":1}"""), it) }.key)
        call<SyncMap.Item> { map.setItem("b", json("""{"n":2}"""), SyncMap.Item.Metadata.withTtl(60), it) }
        assertEquals("""{"n":2}""", call<SyncMap.Item> { map.mutateItem("a", mutator { JSONObject().put("n", 2) }, it) }.data.toString())
        call<Void> { map.setItemTtl("a", 60, it) }
        // setItemTtl on a key that was never set fails through onError.
        assertThrows(ErrorException::class.java) { call<Void> { map.setItemTtl("missing", 60, it) } }
        assertEquals("""{"n":2}""", call<SyncMap.Item> { map.getItem("a", it) }.data.toString())
        call<Void> { map.removeItem("b", it) }
        // A removed key can no longer be read.
        assertThrows(ErrorException::class.java) { call<SyncMap.Item> { map.getItem("b", it) } }
        call<Void> { map.setTtl(60, it) }
        call<Void> { map.removeMap(it) }
        assertThrows(ErrorException::class.java) { openMap(client, opts().openWithSidOrUniqueName("map")) }
    }

    @Test
    fun streamsOpenByEachModeAndPublish() {
        val client = client()
        val stream = openStream(client, opts().withUniqueName("stream"))
        assertEquals(stream.sid, openStream(client, opts().openWithSidOrUniqueName("stream")).sid)
        // publishMessage returns the sid of the message, which starts with "TZ".
        assertTrue(call<String> { stream.publishMessage(json("""{"m":1}"""), it) }.startsWith("TZ"))
        call<Void> { stream.setTtl(60, it) }
        call<Void> { stream.removeStream(it) }
        assertThrows(ErrorException::class.java) { openStream(client, opts().openWithSidOrUniqueName("stream")) }
    }

    @Test
    fun iteratorsStartOnTheFirstItem() {
        val client = client()
        val list = openList(client, opts())
        repeat(3) { n -> call<SyncList.Item> { list.addItem(json("""{"n":$n}"""), it) } }
        val indexes = mutableListOf<Long>()
        // getItems returns an iterator that is already on the first item. Each requestNextItem
        // returns a new iterator, whose item becomes null after the last one.
        var iterator = call<SyncListIterator> { list.getItems(it) }
        while (iterator.item != null) {
            indexes += iterator.item.index
            iterator = call { iterator.requestNextItem(it) }
        }
        // The three items are visited exactly once each, in index order.
        assertEquals(listOf(0L, 1L, 2L), indexes)
        // For an empty map, the first iterator already has no item.
        assertNull(call<SyncMapIterator> { openMap(client, opts()).getItems(it) }.item)
    }

    /**
     * Works like call, but for paginator requests. One object implements both Listener interfaces
     * so that a single helper serves lists and maps. An error is returned as the ErrorInfo itself,
     * so a caller that expects one asks for Any.
     */
    private fun <P> page(request: (Any) -> Unit): P {
        var page: Any? = null
        request(object : SyncListPaginator.Listener, SyncMapPaginator.Listener {
            override fun onPageLoaded(p: SyncListPaginator) { page = p }
            override fun onPageLoaded(p: SyncMapPaginator) { page = p }
            override fun onError(errorInfo: ErrorInfo) { page = errorInfo }
        })
        waitFor { page != null }
        // The cast is unchecked: a P that does not match what actually arrived fails later, with
        // ClassCastException at the caller.
        @Suppress("UNCHECKED_CAST") return page as P
    }

    @Test
    fun paginatorsMoveToNextAndPreviousPages() {
        val client = client()
        val list = openList(client, opts())
        repeat(5) { n -> call<SyncList.Item> { list.addItem(json("""{"n":$n}"""), it) } }
        // Five items with a page size of 2 give the pages [0,1], [2,3] and [4]. The first page has
        // a next page but no previous page.
        val first = call<SyncListPaginator> { list.queryItems(list.queryOptions().withPageSize(2), it) }
        assertEquals(listOf(0L, 1L), first.items.map { it.index })
        assertTrue(first.hasNextPage() && !first.hasPreviousPage())
        val second = page<SyncListPaginator> { first.requestNextPage(it as SyncListPaginator.Listener) }
        val last = page<SyncListPaginator> { second.requestNextPage(it as SyncListPaginator.Listener) }
        assertEquals(listOf(4L), last.items.map { it.index })
        assertTrue(!last.hasNextPage() && last.hasPreviousPage())
        // Going back from the last page returns [2,3], the middle page.
        assertEquals(listOf(2L, 3L), page<SyncListPaginator> { last.requestPreviousPage(it as SyncListPaginator.Listener) }.items.map { it.index })
        // Asking for a next page past the last one arrives through onError.
        assertTrue(page<Any> { last.requestNextPage(it as SyncListPaginator.Listener) } is ErrorInfo)

        val map = openMap(client, opts())
        "abcde".forEach { k -> call<SyncMap.Item> { map.setItem("$k", json("{}"), it) } }
        // Starts at "c" in DESCENDING order with a page size of 2. The first page is c, b; the
        // next page goes on toward "a"; the previous page gives e, d.
        val options = map.queryOptions().withStartPosition("c").withQueryOrder(SyncMap.QueryOrder.DESCENDING).withPageSize(2)
        val middle = call<SyncMapPaginator> { map.queryItems(options, it) }
        assertEquals(listOf("c", "b"), middle.items.map { it.key })
        assertEquals(listOf("a"), page<SyncMapPaginator> { middle.requestNextPage(it as SyncMapPaginator.Listener) }.items.map { it.key })
        assertEquals(listOf("e", "d"), page<SyncMapPaginator> { middle.requestPreviousPage(it as SyncMapPaginator.Listener) }.items.map { it.key })
        // An ascending query from "z" starts past every key. The page is empty but still has a
        // previous page, and that page holds the last two keys, d and e, in ascending order.
        val pastTheEnd = call<SyncMapPaginator> { map.queryItems(map.queryOptions().withStartPosition("z").withPageSize(2), it) }
        assertTrue(pastTheEnd.items.isEmpty() && pastTheEnd.hasPreviousPage())
        assertEquals(listOf("d", "e"), page<SyncMapPaginator> { pastTheEnd.requestPreviousPage(it as SyncMapPaginator.Listener) }.items.map { it.key })
    }

    @Test
    fun documentObserverTellsOwnChangesFromOthers() {
        // Uses two clients: writes made through a are told to a's observers with isLocal true, and
        // writes made through b with isLocal false.
        val (a, b) = client() to client()
        val log = mutableListOf<String>()
        // onOpened is logged first, then one entry per event with isLocal, the new data and the
        // old data. The first update's old data is {}.
        val document = openDoc(a, opts().withUniqueName("d"), object : SyncDocumentObserver() {
            override fun onOpened(document: SyncDocument) { log += "opened" }
            override fun onUpdated(context: EventContext, data: JSONObject, oldData: JSONObject?) { log += "updated ${context.isLocal} $data $oldData" }
            override fun onRemoved(context: EventContext, oldData: JSONObject?) { log += "removed ${context.isLocal} $oldData" }
        })
        val second = mutableListOf<Boolean>()
        // A second observer on the same document in the same client receives the same three
        // updates, with the same isLocal values.
        openDoc(a, opts().withUniqueName("d"), object : SyncDocumentObserver() {
            override fun onUpdated(context: EventContext, data: JSONObject, oldData: JSONObject?) { second += context.isLocal }
        })
        call<JSONObject> { document.setData(json("""{"v":1}"""), it) }
        waitFor { log.size == 2 }
        val other = openDoc(b, opts().openWithSidOrUniqueName("d"))
        // b's write reaches a's observer with isLocal false, and with the previous data {"v":1}.
        call<JSONObject> { other.setData(json("""{"v":2}"""), it) }
        waitFor { log.size == 3 }
        call<JSONObject> { document.setData(json("""{"v":3}"""), it) }
        waitFor { log.size == 4 && other.data.toString() == """{"v":3}""" } // followed without an observer
        call<Void> { other.removeDocument(it) }
        // b removes the document, and a's first observer logs this with isLocal false and the last
        // data, {"v":3}.
        waitFor { log.size == 5 && second.size == 3 }
        assertEquals(listOf("opened", """updated true {"v":1} {}""", """updated false {"v":2} {"v":1}""",
            """updated true {"v":3} {"v":2}""", """removed false {"v":3}"""), log)
        assertEquals(listOf(true, false, true), second)

        // A burst of the other client's updates, then one of this client's: each event tells its own data,
        // the data told before it and whether the update is this client's.
        val told = mutableListOf<Triple<Boolean, Int, Any?>>()
        // The burst document is created without a name; b opens it by sid.
        val burst = openDoc(a, opts(), object : SyncDocumentObserver() {
            override fun onUpdated(context: EventContext, data: JSONObject, oldData: JSONObject?) { told += Triple(context.isLocal, data.getInt("v"), oldData?.opt("v")) }
        })
        var done = 0
        // b first writes the values 1 to 8, then a writes 11 to 18, so any value above 10 is one
        // of a's own writes.
        for ((doc, values) in listOf(openDoc(b, opts().openWithSidOrUniqueName(burst.sid)) to 1..8, burst to 11..18)) {
            val total = done + 8
            // done counts acknowledgements and total is done plus 8, so all eight writes of one
            // client are acknowledged before the other client starts.
            values.forEach { n -> doc.setData(json("""{"v":$n}"""), SuccessListener { done++ }) }
            waitFor { done == total }
        }
        // Waits until the last told value equals the document's current data, which means the
        // final state has been told.
        waitFor { told.lastOrNull()?.second == burst.data.getInt("v") }
        val values = told.map { it.second }
        // Values may be missing from the told list, but none may be told twice.
        assertEquals(values.distinct(), values)
        // Each event's old data must be the data of the event told just before it, with null for
        // the first. For example, told values 3, 8, 12 need old data null, 3, 8.
        assertEquals(listOf(null) + values.dropLast(1), told.map { it.third })
        // isLocal must be true for exactly the values above 10, which are a's writes.
        assertEquals(values.map { it > 10 }, told.map { it.first })
    }

    @Test
    fun listAndMapObserversGetItemEventsWithPreviousData() {
        val (a, b) = client() to client()
        val log = mutableListOf<String>()
        val list = openList(a, opts().withUniqueName("l"))
        // Item 0 is added before the observer is attached, so it does not appear in the log.
        call<SyncList.Item> { list.addItem(json("""{"n":0}"""), it) }
        // The list is opened a second time with an observer; writes through the first handle of
        // client a reach it with isLocal true.
        openList(a, opts().withUniqueName("l"), object : SyncListObserver() {
            override fun onItemAdded(context: EventContext, item: SyncList.Item) { log += "added ${context.isLocal} ${item.index} ${item.data}" }
            override fun onItemUpdated(context: EventContext, item: SyncList.Item, previousItemData: JSONObject?) { log += "updated ${context.isLocal} ${item.index} ${item.data} $previousItemData" }
            override fun onItemRemoved(context: EventContext, itemIndex: Long, previousItemData: JSONObject) { log += "removed ${context.isLocal} $itemIndex $previousItemData" }
            override fun onCollectionRemoved(context: EventContext) { log += "list removed ${context.isLocal}" }
        })
        call<SyncList.Item> { list.addItem(json("""{"n":1}"""), it) }
        waitFor { log.size == 1 }
        val other = openList(b, opts().openWithSidOrUniqueName("l"))
        // b's update at index 0 is told with the previous data {"n":0}.
        call<SyncList.Item> { other.setItem(0, json("""{"n":2}"""), it) }
        waitFor { log.size == 2 }
        // b's removal of index 1 is told with that item's last data.
        call<Void> { other.removeItem(1, it) }
        waitFor { log.size == 3 }
        // Removing the whole list through a is told as a collection removal with isLocal true.
        call<Void> { list.removeList(it) }
        waitFor { log.size == 4 }
        assertEquals(listOf("""added true 1 {"n":1}""", """updated false 0 {"n":2} {"n":0}""", """removed false 1 {"n":1}""", "list removed true"), log)

        // The same log is reused for the map part of the test.
        log.clear()
        val map = openMap(a, opts(), object : SyncMapObserver() {
            override fun onItemAdded(context: EventContext, item: SyncMap.Item) { log += "added ${context.isLocal} ${item.key}" }
            override fun onItemUpdated(context: EventContext, item: SyncMap.Item, previousItemData: JSONObject?) { log += "updated ${context.isLocal} ${item.data} $previousItemData" }
            override fun onItemRemoved(context: EventContext, itemKey: String, previousItemData: JSONObject) { log += "removed ${context.isLocal} $itemKey" }
        })
        call<SyncMap.Item> { map.setItem("k", json("""{"n":1}"""), it) }
        waitFor { log.size == 1 }
        // A handle opened on b writes "k"; a's observer gets the update with isLocal false and the
        // previous data.
        call<SyncMap.Item> { openMap(b, opts().openWithSidOrUniqueName(map.sid)).setItem("k", json("""{"n":2}"""), it) }
        waitFor { log.size == 2 }
        call<Void> { map.removeItem("k", it) }
        waitFor { log.size == 3 }
        // An item with TTL 1 is added, then, when it expires, is told as a removal with isLocal
        // false.
        call<SyncMap.Item> { map.setItem("t", json("{}"), SyncMap.Item.Metadata.withTtl(1), it) }
        waitFor { log.size == 5 } // told as it expires, without another request
        assertEquals(listOf("added true k", """updated false {"n":2} {"n":1}""", "removed true k", "added true t", "removed false t"), log)
        // Once expired, the item reads as status 404.
        assertEquals(404, assertThrows(ErrorException::class.java) { call<SyncMap.Item> { map.getItem("t", it) } }.errorInfo.status)
    }

    @Test
    fun streamObserverGetsMessages() {
        val (a, b) = client() to client()
        val log = mutableListOf<String>()
        // The client's own message is told with isLocal true and the other client's with false;
        // the removal by b is told with isLocal false.
        val stream = openStream(a, opts().withUniqueName("s"), object : SyncStreamObserver() {
            override fun onMessagePublished(eventContext: EventContext, message: SyncStream.Message) { log += "${eventContext.isLocal} ${message.data}" }
            override fun onRemoved(eventContext: EventContext) { log += "removed ${eventContext.isLocal}" }
        })
        call<String> { stream.publishMessage(json("""{"m":1}"""), it) }
        waitFor { log.size == 1 }
        val other = openStream(b, opts().openWithSidOrUniqueName("s"))
        call<String> { other.publishMessage(json("""{"m":2}"""), it) }
        waitFor { log.size == 2 }
        call<Void> { other.removeStream(it) }
        waitFor { log.size == 3 }
        // Each publish waits for its own log entry before the next one, so the order is fixed.
        assertEquals(listOf("""true {"m":1}""", """false {"m":2}""", "removed false"), log)
    }
}
