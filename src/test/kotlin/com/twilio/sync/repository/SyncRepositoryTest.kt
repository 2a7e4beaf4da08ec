/*
 * Builds a SyncRepository by hand over a real Twilsock connected to SyncServiceStandIn or a
 * refusing wrapper of it. Each repository gets the links from GetConfigurationOperation, a cache
 * of its own and a SubscriptionManager. The tests cover opening, cache updates, remote events,
 * paging and subscription errors. Flows are watched through record(), which collects from the
 * moment of the call into a channel, so a test can receive values one at a time in order. Every
 * coroutine runs in one SupervisorJob scope, and tearDown cancels it, ending each connection and
 * collector.
 */
package com.twilio.sync.repository

import com.twilio.sync.cache.SyncCache
import com.twilio.sync.cache.persistent.DriverFactory
import com.twilio.sync.operations.GetConfigurationOperation
import com.twilio.sync.service.SyncServiceStandIn
import com.twilio.sync.subscriptions.SubscriptionManager
import com.twilio.sync.subscriptions.SubscriptionState
import com.twilio.sync.subscriptions.isFailedWithNotFound
import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId.Index
import com.twilio.sync.utils.CollectionType
import com.twilio.sync.utils.QueryOrder.Ascending
import com.twilio.sync.utils.QueryOrder.Descending
import com.twilio.sync.utils.SyncConfig
import com.twilio.sync.utils.getConfigurationUrl
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.client.TwilsockConnection
import com.twilio.twilsock.client.TwilsockService
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpRequest
import com.twilio.twilsock.util.HttpResponse
import com.twilio.util.AccountDescriptor
import com.twilio.util.ApplicationContextHolder
import com.twilio.util.ErrorReason
import com.twilio.util.TwilioException
import java.util.Base64
import java.util.UUID
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncRepositoryTest {
    /**
     * SupervisorJob keeps one failing collector from cancelling the others. Dispatchers.Default
     * runs the collectors off the test thread, which runBlocking holds.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val config = CommandsConfig()
    /**
     * The middle part is the URL-safe Base64 of a JSON payload whose exp is an hour from now, in
     * epoch seconds.
     */
    private val token = "e30." + Base64.getUrlEncoder().encodeToString(
        """{"exp": ${System.currentTimeMillis() / 1000 + 3600}}""".toByteArray()
    ) + ".sig"

    /** Refuses the next subscriptions request with [status]. */
    private class RefusingService(var status: Int? = null) : TwilsockService by SyncServiceStandIn {
        override suspend fun handleRequest(connection: TwilsockConnection, request: HttpRequest): HttpResponse {
            // Uses status only for URLs ending in /Subscriptions. Any other request, and any
            // request while status is null, goes straight to SyncServiceStandIn.
            val refused = status?.takeIf { request.url.endsWith("/Subscriptions") } ?: return SyncServiceStandIn
                .handleRequest(connection, request)
            // Cleared before answering, so exactly one subscriptions request is refused and a
            // retry is served normally.
            status = null
            // The body has the same status, code and message shape as the service's own errors.
            return HttpResponse(refused, payload = """{"status": $refused, "code": 1, "message": "refused"}""")
        }
    }

    /**
     * Kept in creation order, so connections[0] belongs to the first repository a test made.
     */
    private val connections = mutableListOf<Twilsock>()

    private fun repository(service: TwilsockService = SyncServiceStandIn): SyncRepository {
        ApplicationContextHolder.setApplicationContext(RuntimeEnvironment.getApplication())
        // Connects at once, because the configuration request below is sent over this connection.
        val twilsock = Twilsock(scope, token, service = service).apply { connect() }.also { connections += it }
        // runBlocking is used because the links are needed before the repository can be built, and
        // this factory does not suspend.
        val links = runBlocking {
            GetConfigurationOperation(scope, config, getConfigurationUrl(SyncConfig())).execute(twilsock)
        }.links.toLinks()
        // A random id per repository gives each one its own cache, so no test reads entries that
        // another repository wrote.
        val cache = SyncCache(DriverFactory().createDriver(AccountDescriptor("AC", "IS", unique()), true))
        val subscriptionManager = SubscriptionManager(scope, twilsock, links.subscriptions, config)
        return SyncRepository(scope, cache, twilsock, links, config, subscriptionManager)
    }

    private fun unique() = UUID.randomUUID().toString()

    private fun data(value: Int) = buildJsonObject { put("value", JsonPrimitive(value)) }

    /** Collects the flow from now on; the channel closes when the flow ends. */
    private fun <T> Flow<T>.record(): Channel<T> = Channel<T>(Channel.UNLIMITED).also { channel ->
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Closes the channel when the flow ends, passing on any failure, so receive rethrows
            // it and a for loop over the channel stops.
            runCatching { collect { channel.send(it) } }.let { channel.close(it.exceptionOrNull()) }
        }
    }

    private suspend fun Channel<SubscriptionState>.settled(): SubscriptionState {
        // Skips every Pending state and returns the first other state, such as Established or
        // Failed.
        while (true) receive().takeIf { it != SubscriptionState.Pending }?.let { return it }
    }

    private fun test(block: suspend () -> Unit) = runBlocking { withTimeout(20.seconds) { block() } }

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun openOrCreateThenOpenExistingDocumentByUniqueName() = test {
        val name = unique()
        val created = repository().openDocument(OpenOptions.OpenOrCreate(name)).first()
        assertEquals(name, created.uniqueName)
        // another client finds the name taken and opens the document instead
        assertEquals(created.sid, repository().openDocument(OpenOptions.OpenOrCreate(name)).first().sid)
        // A third repository opening by name must get metadata equal to the created document's.
        assertEquals(created, repository().openDocument(OpenOptions.OpenExisting(name)).first())
    }

    @Test
    fun updateReachesCache() = test {
        val repository = repository()
        val name = unique()
        val document = repository.openDocument(OpenOptions.OpenOrCreate(name)).record()
        // The first value is the document as opened; it is consumed so that later receives see
        // only updates.
        document.receive()

        // A TTL of one hour must give the cached document a dateExpires.
        repository.updateDocument(name, data(1), 1.hours)
        val updated = document.receive()
        assertEquals(data(1), updated.documentData)
        assertNotNull(updated.dateExpires)

        // The mutator is given the stored value 1 and writes 2, which must reach the open flow.
        repository.mutateDocument(name, null) { data(it.getValue("value").jsonPrimitive.int + 1) }
        assertEquals(data(2), document.receive().documentData)
    }

    @Test
    fun changeThroughSecondConnectionArrivesAsRemoteEvent() = test {
        val repository = repository()
        val name = unique()
        val list = repository.openCollection(CollectionType.List, OpenOptions.OpenOrCreate(name)).record()
        val sid = list.receive().sid
        // settled() skips Pending, so this waits until the list subscription is either established
        // or failed.
        val state = repository.subscribe(sid, "list", null).record()
        assertEquals(SubscriptionState.Established, state.settled())
        val added = repository.onCollectionItemAdded(sid).record()

        // The second repository has its own connection, so its changes reach the first one only as
        // subscription events.
        val other = repository()
        other.addListItem(name, data(7), null)
        assertEquals(data(7), added.receive().data)
        // The first item of a new list gets index 0, so the added item is read back at Index(0).
        assertEquals(data(7), repository.getCollectionItemData(CollectionType.List, sid, Index(0), true).data)

        // subscribed again on reconnect, from the last event seen
        connections[0].run { disconnect(); connect() }
        // An add made after the reconnect must still reach the same collector.
        other.addListItem(name, data(8), null)
        assertEquals(data(8), added.receive().data)

        // Removing the list ends the open flow, which closes its channel through record().
        other.removeCollection(CollectionType.List, name)
        for (metadata in list) assertEquals(sid, metadata.sid) // the open flow ends with the removal
    }

    @Test
    fun pageQueryOfListItemsInBothOrders() = test {
        val repository = repository()
        val name = unique()
        repository.openCollection(CollectionType.List, OpenOptions.OpenOrCreate(name)).first()
        // Adds values 0 to 4 at indices 0 to 4.
        repeat(5) { repository.addListItem(name, data(it), null) }
        fun List<CollectionItemData>.ids() = map { it.itemId.id }

        // Pages of two from the start give indices 0 and 1; nextToken then continues at 2 and 3.
        val first = repository.queryCollectionItems(CollectionType.List, name, null, true, Ascending, 2)
        assertEquals(listOf(0L, 1L), first.items.ids())
        val second = repository.queryCollectionItems(CollectionType.List, name, null, true, Ascending, 2, first.nextToken)
        assertEquals(listOf(2L, 3L), second.items.ids())
        // With the false flag, index 3 is left out, so only index 2 comes back.
        val descending = repository.queryCollectionItems(CollectionType.List, name, Index(3), false, Descending, 2)
        assertEquals(listOf(2L), descending.items.ids())

        // partly from the cache, which holds some of the items now
        val all = repository.getCollectionItemsData(CollectionType.List, name, null, true, Ascending, 2, useCache = true)
        assertEquals(listOf(0L, 1L, 2L, 3L, 4L), all.toList().ids())
        // Starting from index 3 and including it, the walk goes down to 0.
        val fromThree = repository.getCollectionItemsData(CollectionType.List, name, Index(3), true, Descending, 2, useCache = true)
        assertEquals(listOf(3L, 2L, 1L, 0L), fromThree.toList().ids())
    }

    @Test
    fun openExistingOfMissingDocumentFailsWith404() = test {
        // If opening succeeds, the null result fails the cast and the test fails.
        val error = runCatching { repository().openDocument(OpenOptions.OpenExisting(unique())).first() }
            .exceptionOrNull() as TwilioException
        assertEquals(404, error.errorInfo.status)
        // A 404 is classed as a permanent command error, not one that is retried.
        assertEquals(ErrorReason.CommandPermanentError, error.errorInfo.reason)
    }

    @Test
    fun recoverableErrorIsRetriedPermanentOneFails() = test {
        val service = RefusingService()
        val repository = repository(service)
        // Both documents are opened before any refusal is armed.
        val sids = List(2) { repository.openDocument(OpenOptions.OpenOrCreate(unique())).first().sid }

        // A 503 on the next subscriptions request is retried, so the state still settles at
        // Established.
        service.status = 503
        assertEquals(SubscriptionState.Established, repository.subscribe(sids[0], "document", null).record().settled())

        // A 403 is not retried, so the state settles at Failed carrying that status.
        service.status = 403
        val failed = repository.subscribe(sids[1], "document", null).record().settled()
        assertEquals(403, (failed as SubscriptionState.Failed).errorInfo.status)

        // A sid that no stored document has makes the service answer subscription_failed with a
        // 404.
        val missing = repository.subscribe("ET" + "0".repeat(32), "document", null).record().settled()
        assertTrue(missing.isFailedWithNotFound())
    }
}
