/*
 * Adapts a CollectionDelegate to the index-addressed SyncList API. Each list index goes in wrapped
 * as CollectionItemId.Index, and each CollectionItemData comes back through toListItem. Metadata,
 * removal and subscription state are read from the delegate on every access rather than copied.
 * The delegate's event flows are wrapped in MappedSharedFlow with a mapping to SyncList types, so
 * subscribers get SyncList.Item values or this list.
 */
package com.twilio.sync.entities

import com.twilio.sync.subscriptions.SubscriptionState
import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.QueryOrder
import com.twilio.sync.utils.SyncIterator
import com.twilio.sync.utils.SyncIteratorImpl
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration

/**
 * Casts the id to CollectionItemId.Index, so an item whose id is a key throws ClassCastException.
 * For example, an item with Index(5) becomes a SyncList.Item with index 5 and the same data and
 * dates.
 */
internal fun CollectionItemData.toListItem() =
    SyncList.Item((itemId as CollectionItemId.Index).id, data, dateCreated, dateUpdated, dateExpires)

/** A list on a [CollectionDelegate]. */
internal class SyncListImpl(private val delegate: CollectionDelegate) : SyncList {

    override val events = object : SyncList.Events {
        override val onItemAdded: SharedFlow<SyncList.Item> =
            MappedSharedFlow(delegate.events.onItemAdded) { it.toListItem() }

        override val onItemUpdated: SharedFlow<SyncList.Item> =
            MappedSharedFlow(delegate.events.onItemUpdated) { it.toListItem() }

        override val onItemRemoved: SharedFlow<SyncList.Item> =
            MappedSharedFlow(delegate.events.onItemRemoved) { it.toListItem() }

        // The removed event carries this list itself; the delegate's payload is ignored.
        override val onRemoved: SharedFlow<SyncList> = MappedSharedFlow(delegate.events.onRemoved) { this@SyncListImpl }

        // Passed through unmapped, because the state type is the same for the list and the
        // delegate.
        override val onSubscriptionStateChanged: StateFlow<SubscriptionState> =
            delegate.events.onSubscriptionStateChanged
    }

    override val sid: String get() = delegate.metadata.sid

    override val uniqueName: String? get() = delegate.metadata.uniqueName

    // Reads the same state flow that events exposes, so the property and the event flow always
    // agree.
    override val subscriptionState: SubscriptionState get() = delegate.events.onSubscriptionStateChanged.value

    override val dateCreated: Instant get() = delegate.metadata.dateCreated

    override val dateUpdated: Instant get() = delegate.metadata.dateUpdated

    override val dateExpires: Instant? get() = delegate.metadata.dateExpires

    override val isRemoved: Boolean get() = delegate.isRemoved

    override suspend fun setTtl(ttl: Duration) = delegate.setTtl(ttl)

    override suspend fun getItem(itemIndex: Long, useCache: Boolean): SyncList.Item =
        delegate.getItem(CollectionItemId.Index(itemIndex), useCache).toListItem()

    // Passes a null ttl where addItemWithTtl passes its duration. No index is given, so the index
    // of the returned item comes from the delegate.
    override suspend fun addItem(itemData: JsonObject): SyncList.Item = delegate.addItem(itemData, null).toListItem()

    override suspend fun addItemWithTtl(itemData: JsonObject, ttl: Duration): SyncList.Item =
        delegate.addItem(itemData, ttl).toListItem()

    override suspend fun setItem(itemIndex: Long, itemData: JsonObject): SyncList.Item =
        delegate.setItem(CollectionItemId.Index(itemIndex), itemData, null).toListItem()

    override suspend fun setItemWithTtl(itemIndex: Long, itemData: JsonObject, ttl: Duration): SyncList.Item =
        delegate.setItem(CollectionItemId.Index(itemIndex), itemData, ttl).toListItem()

    // The mutator goes to the delegate unchanged, with a null ttl like setItem.
    override suspend fun mutateItem(itemIndex: Long, mutator: suspend (JsonObject) -> JsonObject?): SyncList.Item =
        delegate.mutateItem(CollectionItemId.Index(itemIndex), null, mutator).toListItem()

    override suspend fun mutateItemWithTtl(
        itemIndex: Long,
        ttl: Duration,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncList.Item = delegate.mutateItem(CollectionItemId.Index(itemIndex), ttl, mutator).toListItem()

    override suspend fun removeItem(itemIndex: Long) = delegate.removeItem(CollectionItemId.Index(itemIndex))

    override suspend fun removeList() = delegate.removeCollection()

    // A null startIndex stays null instead of being wrapped. SyncIteratorImpl is given toListItem
    // to turn each delegate item into a SyncList.Item.
    override fun queryItems(
        startIndex: Long?,
        includeStartIndex: Boolean,
        queryOrder: QueryOrder,
        pageSize: Int,
        useCache: Boolean
    ): SyncIterator<SyncList.Item> = SyncIteratorImpl(
        delegate.queryItems(
            startIndex?.let { CollectionItemId.Index(it) }, includeStartIndex, queryOrder, pageSize, useCache
        )
    ) { it.toListItem() }

    // Closing is left entirely to the delegate.
    override fun close() = delegate.close()
}
