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
 * Lists are ordered collections of JSON items, addressed by index, synchronized between the backend and clients.
 */
interface SyncList {
    interface Events {
        /** Emits each item added to the list. */
        val onItemAdded: SharedFlow<Item>

        /** Emits each item of the list with its new data. */
        val onItemUpdated: SharedFlow<Item>

        /** Emits each item removed from the list, with the data it had where known. */
        val onItemRemoved: SharedFlow<Item>

        /** Emits the list when it has been removed. */
        val onRemoved: SharedFlow<SyncList>

        /** Emits changes to the subscription state of the list. */
        val onSubscriptionStateChanged: StateFlow<SubscriptionState>
    }

    /** An item of a list. */
    data class Item(
        val index: Long,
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

    /** The expiration date of the list; null if it does not expire. */
    val dateExpires: Instant?

    val isRemoved: Boolean

    val isFromCache: Boolean get() = subscriptionState != SubscriptionState.Established

    val events: Events

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setTtl(ttl: Duration)

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun getItem(itemIndex: Long, useCache: Boolean = true): Item

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun addItem(itemData: JsonObject): Item

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun addItemWithTtl(itemData: JsonObject, ttl: Duration): Item

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setItem(itemIndex: Long, itemData: JsonObject): Item

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setItemWithTtl(itemIndex: Long, itemData: JsonObject, ttl: Duration): Item

    /** Sets the item data to what [mutator] returns for the current data; null from [mutator] aborts. */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun mutateItem(itemIndex: Long, mutator: suspend (currentData: JsonObject) -> JsonObject?): Item

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun mutateItemWithTtl(
        itemIndex: Long,
        ttl: Duration,
        mutator: suspend (currentData: JsonObject) -> JsonObject?
    ): Item

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun removeItem(itemIndex: Long)

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun removeList()

    fun queryItems(
        startIndex: Long? = null,
        includeStartIndex: Boolean = true,
        queryOrder: QueryOrder = QueryOrder.Ascending,
        pageSize: Int = 100,
        useCache: Boolean = true
    ): SyncIterator<Item>

    fun close()
}
