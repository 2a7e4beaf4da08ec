package com.twilio.sync.entities

import com.twilio.sync.subscriptions.SubscriptionState
import com.twilio.sync.utils.QueryOrder
import com.twilio.sync.utils.SyncIterator
import com.twilio.util.TwilioException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration

/**
 * Maps are collections of JSON items addressed by string keys, synchronized between the backend and clients.
 */
interface SyncMap {
    interface Events {
        /** Emits each item added to the map. */
        val onItemAdded: SharedFlow<Item>

        /** Emits each item of the map with its new data. */
        val onItemUpdated: SharedFlow<Item>

        /** Emits each item removed from the map, with the data it had where known. */
        val onItemRemoved: SharedFlow<Item>

        /** Emits the map when it has been removed. */
        val onRemoved: SharedFlow<SyncMap>

        /** Emits changes to the subscription state of the map. */
        val onSubscriptionStateChanged: StateFlow<SubscriptionState>
    }

    /** An item of a map. */
    data class Item(
        val key: String,
        val data: JsonObject,
        val dateCreated: Instant,
        val dateUpdated: Instant,
        val dateExpires: Instant?,
    )

    val sid: String

    val uniqueName: String?

    val subscriptionState: SubscriptionState

    val dateCreated: Instant

    val dateUpdated: Instant

    /** The expiration date of the map; null if it does not expire. */
    val dateExpires: Instant?

    val isRemoved: Boolean

    val isFromCache: Boolean get() = subscriptionState != SubscriptionState.Established

    val events: Events

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setTtl(ttl: Duration)

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun getItem(itemKey: String, useCache: Boolean = true): Item

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setItem(itemKey: String, itemData: JsonObject): Item

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setItemWithTtl(itemKey: String, itemData: JsonObject, ttl: Duration): Item

    /** Sets the item data to what [mutator] returns for the current data; null from [mutator] aborts. */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun mutateItem(itemKey: String, mutator: suspend (currentData: JsonObject) -> JsonObject?): Item

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun mutateItemWithTtl(
        itemKey: String,
        ttl: Duration,
        mutator: suspend (currentData: JsonObject) -> JsonObject?
    ): Item

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun removeItem(itemKey: String)

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun removeMap()

    fun queryItems(
        startKey: String? = null,
        includeStartKey: Boolean = true,
        queryOrder: QueryOrder = QueryOrder.Ascending,
        pageSize: Int = 100,
        useCache: Boolean = true
    ): SyncIterator<Item>

    fun close()
}
