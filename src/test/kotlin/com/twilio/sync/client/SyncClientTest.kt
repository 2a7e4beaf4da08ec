/*
 * Drives SyncClient end to end under Robolectric against SyncServiceStandIn, which holds all state
 * for the whole process. Each test builds clients through client(), which registers them so that
 * tearDown shuts them down and clears the service. Most tests use two clients on the same object,
 * so that writes made through one client are checked as events arriving at the other. Waits for
 * events are started as UNDISPATCHED async before the test awaits Established and before any
 * change, so no event can be missed. test() bounds every run at 30 seconds.
 */
package com.twilio.sync.client

import com.twilio.sync.service.SyncServiceStandIn
import com.twilio.sync.subscriptions.SubscriptionState.Established
import com.twilio.sync.utils.QueryOrder
import com.twilio.sync.utils.asFlow
import com.twilio.util.ErrorReason
import com.twilio.util.TwilioException
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncClientTest {
    /**
     * Holds every client made by client(), so that tearDown can shut each one down.
     */
    private val clients = mutableListOf<SyncClient>()

    @After
    fun tearDown() {
        clients.forEach { it.shutdown() }
        // The service is one object shared by the whole process, so its entities and subscriptions
        // must be cleared here. Otherwise the next test's create("doc") would find the name taken
        // and fail with 409.
        SyncServiceStandIn.reset()
    }

    /**
     * The middle part is the URL-safe Base64 of a JSON payload whose exp is the current epoch
     * second plus expiresInSeconds. The default gives an hour, and a negative value gives a token
     * that has already expired.
     */
    private fun token(identity: String, expiresInSeconds: Long = 3600) = "e30." + Base64.getUrlEncoder().encodeToString(
        """{"exp": ${System.currentTimeMillis() / 1000 + expiresInSeconds}, "identity": "$identity"}""".toByteArray()
    ) + ".sig"

    /** A client of its own account, so that it has a cache of its own. */
    private suspend fun client(tokenProvider: (suspend () -> String)? = null): SyncClient {
        val identity = UUID.randomUUID().toString()
        // A tokenProvider that is passed in replaces the default one entirely, so it chooses
        // identity and expiry itself.
        return RuntimeEnvironment.getApplication()
            .SyncClient(tokenProvider = tokenProvider ?: { token(identity) })
            .also { clients += it }
    }

    /**
     * withTimeout turns an event that never comes, a first() that never returns, into a
     * TimeoutCancellationException instead of a hung run.
     */
    private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(30.seconds, block) }

    private fun data(value: Int) = buildJsonObject { put("v", value) }

    /**
     * Reads the int field v of a value built by data(); it fails if the field is missing or not an
     * int.
     */
    private val JsonObject.v get() = getValue("v").jsonPrimitive.int

    /**
     * A StateFlow's current value counts, so this returns at once if the subscription is already
     * established.
     */
    private suspend fun StateFlow<*>.established() = first { it == Established }

    /**
     * If block succeeds, casting the null result throws, so the test fails there as well.
     */
    private suspend fun failure(block: suspend () -> Unit) =
        runCatching { block() }.exceptionOrNull() as TwilioException

    @Test
    fun documents() = test {
        val a = client()
        val b = client()
        val document = a.documents.create("doc", ttl = 1.hours)
        assertNotNull(document.dateExpires)
        document.setData(data(1))
        // mutateData is given the stored data, v = 1, and stores v = 2.
        document.mutateData { data(it.v + 1) }
        assertEquals(data(2), document.data)
        // The unique name "doc" is now taken, so a second create is refused with 409; an unknown
        // name gives 404.
        assertEquals(409, failure { a.documents.create("doc") }.errorInfo.status)
        assertEquals(404, failure { a.documents.openExisting("missing") }.errorInfo.status)

        // b has its own cache, so it loads the document from the service and must already see v =
        // 2.
        val other = b.documents.openExisting(document.sid)
        assertEquals(data(2), other.data)
        // UNDISPATCHED subscribes both collectors to the event flows before any change below is
        // made.
        val updated = async(start = UNDISPATCHED) { other.events.onUpdated.first() }
        val removed = async(start = UNDISPATCHED) { other.events.onRemoved.first() }
        other.events.onSubscriptionStateChanged.established()
        // Written through a by unique name, not through the document object; the update event at
        // other must carry v = 3.
        a.documents.updateDocument("doc", data(3))
        assertEquals(data(3), updated.await().data)

        document.setTtl(2.hours)
        // openOrCreate with a taken name opens the existing document, so the sids match.
        assertEquals(document.sid, b.documents.openOrCreate("doc").sid)
        document.removeDocument()
        removed.await()
        assertTrue(other.isRemoved)
    }

    @Test
    fun lists() = test {
        val a = client()
        val list = a.lists.create("list")
        val other = client().lists.openExisting("list")
        val added = async(start = UNDISPATCHED) { other.events.onItemAdded.first() }
        val removed = async(start = UNDISPATCHED) { other.events.onItemRemoved.first() }
        other.events.onSubscriptionStateChanged.established()

        // Adds v = 0, 1 and 2 at indices 0, 1 and 2; the first added event seen is v = 0.
        repeat(3) { list.addItem(data(it)) }
        assertEquals(data(0), added.await().data)
        assertEquals(data(1), a.lists.getListItem("list", 1).data)
        list.setItem(1, data(10))
        a.lists.mutateListItem("list", 2) { data(it.v + 10) }
        // The list now holds v = 10 at index 1 and v = 12 at index 2.
        list.removeItem(0)
        assertEquals(0L, removed.await().index)

        assertEquals(listOf(10, 12), list.queryItems().asFlow().toList().map { it.data.v })
        // A page size of 1 with no cache makes the flow fetch one page per item, walking index 2
        // and then index 1.
        val descending = other.queryItems(queryOrder = QueryOrder.Descending, pageSize = 1, useCache = false)
        assertEquals(listOf(2L, 1L), descending.asFlow().toList().map { it.index })
    }

    @Test
    fun maps() = test {
        val a = client()
        val map = a.maps.create()
        val other = client().maps.openExisting(map.sid)
        val updated = async(start = UNDISPATCHED) { other.events.onItemUpdated.first() }
        other.events.onSubscriptionStateChanged.established()

        map.setItem("k1", data(1))
        // The returned key must equal the one given, so a key containing "+" survives the round
        // trip through the request path.
        assertEquals("k+2", a.maps.setMapItem(map.sid, "k+2", data(2)).key)
        map.mutateItem("k1") { data(it.v + 10) }
        // Both setItem and setMapItem created their keys, so the first update event is the
        // mutation of k1 from 1 to 11.
        val item = updated.await()
        assertEquals("k1" to data(11), item.key to item.data)
        assertEquals(data(2), other.getItem("k+2").data)
        a.maps.removeMapItem(map.sid, "k+2")
        assertEquals(listOf("k1"), other.queryItems(useCache = false).asFlow().toList().map { it.key })
    }

    @Test
    fun streams() = test {
        val a = client()
        val stream = a.streams.create("stream")
        val other = client().streams.openExisting("stream")
        val published = async(start = UNDISPATCHED) { other.events.onMessagePublished.first() }
        val removed = async(start = UNDISPATCHED) { other.events.onRemoved.first() }
        other.events.onSubscriptionStateChanged.established()

        // The message that publishMessage returns must equal the one the subscriber receives.
        assertEquals(stream.publishMessage(data(1)), published.await())
        a.streams.remove("stream")
        removed.await()
        assertTrue(other.isRemoved)

        // a stream that expires is removed for its subscribers too
        val expiring = client().streams.openExisting(a.streams.create(ttl = 1.seconds).sid)
        // Nothing else acts here: the 1-second TTL alone must deliver the removal.
        expiring.events.onRemoved.first()
        a.shutdown() // after which opening fails at once, with no wait for a timeout
        val error = runCatching { a.streams.openOrCreate("stream") }.exceptionOrNull()
        // A TimeoutCancellationException is itself a CancellationException, so it has to be
        // excluded explicitly.
        assertTrue(error is CancellationException && error !is TimeoutCancellationException)
    }

    @Test
    fun tokenAboutToExpireIsRefreshed() = test {
        // The first provider call returns a token that expires in 60 seconds, and every later call
        // one that expires in an hour.
        val calls = AtomicInteger()
        // the first token expires in less than the 3 minutes' notice: the client asks for a new one at once
        val client = client { token("a", if (calls.incrementAndGet() == 1) 60 else 3600) }
        // Polls every 10 ms until the refresh call has happened; test()'s timeout fails the run if
        // it never does.
        while (calls.get() < 2) delay(10)
        client.documents.create()
        // The one-hour token needs no further refresh, so exactly two calls were made.
        assertEquals(2, calls.get())
    }

    @Test
    fun deniedTokenFailsCreation() = test {
        // A token that expired 10 seconds ago makes client creation throw with reason
        // Unauthorized.
        val error = failure { client { token("a", -10) } }
        assertEquals(ErrorReason.Unauthorized, error.errorInfo.reason)
    }
}
