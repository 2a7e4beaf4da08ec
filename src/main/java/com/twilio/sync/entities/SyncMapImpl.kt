/*
 * Adapts a CollectionDelegate to the key-addressed SyncMap API. Each key goes in wrapped as
 * CollectionItemId.Key, and each CollectionItemData comes back through toMapItem. Metadata,
 * removal and subscription state are read from the delegate on every access. Unlike the list,
 * there is no add operation: items are only created or replaced through setItem and its variants
 * under a key the caller chooses.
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
 * Casts the id to CollectionItemId.Key, so an item whose id is an index throws ClassCastException.
 * For example, an item with Key("a") becomes a SyncMap.Item with key "a".
 */
internal fun CollectionItemData.toMapItem() =
    SyncMap.Item((itemId as CollectionItemId.Key).id, data, dateCreated, dateUpdated, dateExpires)

/** A map on a [CollectionDelegate]. */
internal class SyncMapImpl(private val delegate: CollectionDelegate) : SyncMap {

    // Each flow is wrapped once, when the map is built, so repeated reads of events return the
    // same flow objects.
    override val events = object : SyncMap.Events {
        override val onItemAdded: SharedFlow<SyncMap.Item> =
            MappedSharedFlow(delegate.events.onItemAdded) { it.toMapItem() }

        override val onItemUpdated: SharedFlow<SyncMap.Item> =
            MappedSharedFlow(delegate.events.onItemUpdated) { it.toMapItem() }

        override val onItemRemoved: SharedFlow<SyncMap.Item> =
            MappedSharedFlow(delegate.events.onItemRemoved) { it.toMapItem() }

        // The removed event carries this map itself, whatever the delegate emitted.
        override val onRemoved: SharedFlow<SyncMap> = MappedSharedFlow(delegate.events.onRemoved) { this@SyncMapImpl }

        override val onSubscriptionStateChanged: StateFlow<SubscriptionState> =
            delegate.events.onSubscriptionStateChanged
    }

    override val sid: String get() = delegate.metadata.sid

    override val uniqueName: String? get() = delegate.metadata.uniqueName

    // Taken from the same state flow as events.onSubscriptionStateChanged, so the two cannot
    // disagree.
    override val subscriptionState: SubscriptionState get() = delegate.events.onSubscriptionStateChanged.value

    override val dateCreated: Instant get() = delegate.metadata.dateCreated

    override val dateUpdated: Instant get() = delegate.metadata.dateUpdated

    override val dateExpires: Instant? get() = delegate.metadata.dateExpires

    override val isRemoved: Boolean get() = delegate.isRemoved

    override suspend fun setTtl(ttl: Duration) = delegate.setTtl(ttl)

    override suspend fun getItem(itemKey: String, useCache: Boolean): SyncMap.Item =
        delegate.getItem(CollectionItemId.Key(itemKey), useCache).toMapItem()

    // The delegate receives a null ttl here and the caller's duration in setItemWithTtl; otherwise
    // the two calls are the same.
    override suspend fun setItem(itemKey: String, itemData: JsonObject): SyncMap.Item =
        delegate.setItem(CollectionItemId.Key(itemKey), itemData, null).toMapItem()

    override suspend fun setItemWithTtl(itemKey: String, itemData: JsonObject, ttl: Duration): SyncMap.Item =
        delegate.setItem(CollectionItemId.Key(itemKey), itemData, ttl).toMapItem()

    // The mutator is forwarded unchanged, with a null ttl.
    override suspend fun mutateItem(itemKey: String, mutator: suspend (JsonObject) -> JsonObject?): SyncMap.Item =
        delegate.mutateItem(CollectionItemId.Key(itemKey), null, mutator).toMapItem()

    override suspend fun mutateItemWithTtl(
        itemKey: String,
        ttl: Duration,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncMap.Item = delegate.mutateItem(CollectionItemId.Key(itemKey), ttl, mutator).toMapItem()

    override suspend fun removeItem(itemKey: String) = delegate.removeItem(CollectionItemId.Key(itemKey))

    override suspend fun removeMap() = delegate.removeCollection()

    // A null startKey is passed as null, not wrapped in a Key. Each fetched item is converted with
    // toMapItem through SyncIteratorImpl.
    override fun queryItems(
        startKey: String?,
        includeStartKey: Boolean,
        queryOrder: QueryOrder,
        pageSize: Int,
        useCache: Boolean
    ): SyncIterator<SyncMap.Item> = SyncIteratorImpl(
        delegate.queryItems(
            startKey?.let { CollectionItemId.Key(it) }, includeStartKey, queryOrder, pageSize, useCache
        )
    ) { it.toMapItem() }

    // Closing is left to the delegate.
    override fun close() = delegate.close()
}
