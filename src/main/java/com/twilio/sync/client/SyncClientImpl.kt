/*
 * Builds and runs the Sync client. createSyncClient connects the transport, picks the account's
 * cache database from the token's claims, trims the caches to the configured size, loads the
 * service links and hands cache, subscription manager and repository to SyncClientImpl.start.
 * start must run before any of the client's properties or shutdown are used. On any failure the
 * scope is cancelled, a transport created here is disconnected and an opened cache is closed,
 * which mirrors what shutdown undoes.
 */
package com.twilio.sync.client

import android.util.Base64
import com.twilio.sync.cache.SyncCache
import com.twilio.sync.cache.SyncCacheCleaner
import com.twilio.sync.cache.persistent.DriverFactory
import com.twilio.sync.cache.persistent.getDatabaseName
import com.twilio.sync.repository.SyncRepository
import com.twilio.sync.subscriptions.SubscriptionManager
import com.twilio.sync.utils.SyncConfig
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.client.TwilsockState
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.ClientMetadata
import com.twilio.util.AccountDescriptor
import com.twilio.util.ApplicationContextHolder
import com.twilio.util.ErrorInfo
import com.twilio.util.ErrorReason
import com.twilio.util.TwilioException
import com.twilio.util.emptyJsonObject
import com.twilio.util.json
import com.twilio.util.toTwilioException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Creates a [SyncClient]: connects [twilsock] (a new one on a token from [tokenProvider] when null), opens the
 * cache of the account the token names (emptied first unless [useLastUserAccount]), gets the service links and
 * builds the client on them.
 * When the client creates the transport, it also keeps its token fresh through [tokenProvider].
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Throws(TwilioException::class)
suspend fun createSyncClient(
    useLastUserAccount: Boolean,
    config: SyncConfig,
    clientMetadata: ClientMetadata,
    twilsock: Twilsock?,
    tokenProvider: suspend () -> String
): SyncClient {
    // One scope for everything the client starts: the SupervisorJob keeps one failed child from
    // cancelling the rest, and limitedParallelism(1) runs its coroutines one at a time on the
    // default dispatcher.
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    val commandsConfig = CommandsConfig()
    // Replaced only when the caller gave no transport; kept nullable so the catch block can tell
    // whether one exists to disconnect.
    var transport: Twilsock? = twilsock
    // Stays null until the database is opened, so the catch block closes a cache only if one was
    // created.
    var cache: SyncCache? = null
    try {
        // The token is fetched even when a transport was passed in, because the account descriptor
        // below is read from it.
        val token = fetchToken(tokenProvider)
        if (transport == null) {
            transport = Twilsock(coroutineScope, token, clientMetadata)
        }
        // ownsTwilsock is true only for a transport created here, which is what makes shutdown
        // disconnect it.
        val syncClient = SyncClientImpl(coroutineScope, transport, ownsTwilsock = twilsock == null)
        if (twilsock == null) {
            // Registered before connecting, so that a token close to its expiry is refreshed at once
            transport.addObserver {
                onTokenAboutToExpire = TryUpdateTokenOnAboutToExpire(transport, coroutineScope, tokenProvider, syncClient)
                onTokenExpired = TryUpdateTokenOnExpired(transport, coroutineScope, tokenProvider, syncClient)
            }
        }
        // An already connected transport skips the wait; otherwise a temporary observer ends the
        // wait on either the connected or the fatal-error callback, and a non-null ErrorInfo
        // result is thrown as a TwilioException.
        if (transport.state.value != TwilsockState.Connected) {
            val onTwilsockConnectFinished = CompletableDeferred<ErrorInfo?>()
            val observer = transport.addObserver {
                onConnected = ObserverConnectFinishedAction(onTwilsockConnectFinished)
                onFatalError = ObserverErrorAction(onTwilsockConnectFinished)
            }
            transport.connect()
            val errorInfo = try {
                onTwilsockConnectFinished.await()
            } finally {
                // The observer is removed even when the await is cancelled, so it never outlives
                // this call.
                transport.removeObserver(observer)
            }
            errorInfo?.let { throw TwilioException(it) }
        }

        val accountDescriptor = accountDescriptorOf(token)
        if (!useLastUserAccount) {
            // Starts from an empty cache instead of the one left by the account's last session
            ApplicationContextHolder.getApplicationContext().deleteDatabase(getDatabaseName(accountDescriptor))
        }
        // Cleaning runs before this account's database is opened, and its tables are trimmed right
        // after opening, both against config.cacheMaxSize.
        SyncCacheCleaner().clearCacheForOtherAccountsUntilFitMaxSize(getDatabaseName(accountDescriptor), config.cacheMaxSize)
        cache = SyncCache(DriverFactory().createDriver(accountDescriptor, isInMemoryDatabase = false))
        SyncCacheCleaner().clearTablesUntilFitMaxSize(cache, config.cacheMaxSize)
        val links = getOrPutLinks(cache, false, config, coroutineScope, transport, commandsConfig)
        // The subscription manager gets the links' subscriptions address; the repository shares
        // the same scope, cache, transport, links, commands config and subscription manager.
        val subscriptionManager = SubscriptionManager(coroutineScope, transport, links.subscriptions, commandsConfig)
        val repository = SyncRepository(coroutineScope, cache, transport, links, commandsConfig, subscriptionManager)
        // start fills the lateinit fields; until it runs, reading documents, lists, maps or
        // streams throws.
        syncClient.start(cache, subscriptionManager, repository)
        return syncClient
    } catch (t: Throwable) {
        // Cleans up whatever was created so far: the scope is cancelled, a transport created here
        // is disconnected and an opened cache is closed.
        coroutineScope.cancel()
        if (twilsock == null) transport?.disconnect()
        cache?.close()
        // Cancellation is rethrown unchanged so it keeps propagating as cancellation; any other
        // error goes through toTwilioException with ErrorReason.Unknown.
        throw if (t is CancellationException) t else t.toTwilioException(ErrorReason.Unknown)
    }
}

/**
 * Names the account of the [token]'s claims `sub` (account sid), `instance` and `identity`; the cache keeps one
 * database per account.
 */
internal fun accountDescriptorOf(token: String): AccountDescriptor {
    // The claims are the token's second dot-separated part, base64url-decoded and parsed as JSON;
    // any failure there, such as no second part, bad base64 or JSON that is not an object, leaves
    // an empty object.
    val claims = runCatching {
        val payload = String(Base64.decode(token.split('.')[1], Base64.URL_SAFE), Charsets.UTF_8)
        json.parseToJsonElement(payload).jsonObject
    }.getOrDefault(emptyJsonObject())

    // A missing, null or non-primitive claim becomes an empty string instead of failing.
    fun claim(name: String) = runCatching { claims[name]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: ""
    return AccountDescriptor(claim("sub"), claim("instance"), claim("identity"))
}

internal class SyncClientImpl(
    private val coroutineScope: CoroutineScope,
    private val twilsock: Twilsock,
    private val ownsTwilsock: Boolean,
) : SyncClient {

    private lateinit var cache: SyncCache

    private lateinit var subscriptionManager: SubscriptionManager

    override lateinit var documents: Documents
        private set

    override lateinit var lists: Lists
        private set

    override lateinit var maps: Maps
        private set

    override lateinit var streams: Streams
        private set

    /**
     * Must be called once before use: documents, lists and maps wrap their implementations in
     * synchronizers on the same scope, while streams use StreamsImpl directly.
     */
    internal fun start(cache: SyncCache, subscriptionManager: SubscriptionManager, repository: SyncRepository) {
        this.cache = cache
        this.subscriptionManager = subscriptionManager
        documents = DocumentsSynchronizer(coroutineScope, DocumentsImpl(coroutineScope, repository))
        lists = ListsSynchronizer(coroutineScope, ListsImpl(coroutineScope, repository))
        maps = MapsSynchronizer(coroutineScope, MapsImpl(coroutineScope, repository))
        streams = StreamsImpl(coroutineScope, repository)
    }

    /**
     * Subscriptions stop first, then an owned transport is disconnected, then the scope is
     * cancelled, and the cache is closed last; calling this before start throws because the
     * lateinit fields are unset.
     */
    override fun shutdown() {
        subscriptionManager.shutdown()
        if (ownsTwilsock) twilsock.disconnect()
        coroutineScope.cancel()
        cache.close()
    }
}
