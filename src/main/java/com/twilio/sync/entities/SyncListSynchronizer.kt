/*
 * Wraps another SyncList so that its suspending operations go through a Synchronizer built on the
 * given scope, while properties and events are read straight from the wrapped list. Some
 * operations pass a lambda to doSynchronizeSuspend; others pass a dedicated closure object built
 * from the synchronizer and the call's arguments. close is not a suspend function and uses
 * doSynchronizeAsync. queryItems does not use the synchronizer at all.
 */
package com.twilio.sync.entities

import com.twilio.sync.subscriptions.SubscriptionState
import com.twilio.sync.utils.QueryOrder
import com.twilio.sync.utils.SyncIterator
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration

/** Runs the operations of a [SyncList] on the client's coroutine scope. */
internal class SyncListSynchronizer(coroutineScope: CoroutineScope, delegate: SyncList) : SyncList {

    /**
     * The wrapped list is held only inside the synchronizer, and every member reaches it as
     * synchronizer.delegate.
     */
    private val synchronizer = Synchronizer(coroutineScope, delegate)

    /**
     * Read from the wrapped list on each access, outside any doSynchronize call, like the other
     * properties below.
     */
    override val events: SyncList.Events get() = synchronizer.delegate.events

    override val sid: String get() = synchronizer.delegate.sid

    override val uniqueName: String? get() = synchronizer.delegate.uniqueName

    override val subscriptionState: SubscriptionState get() = synchronizer.delegate.subscriptionState

    override val dateCreated: Instant get() = synchronizer.delegate.dateCreated

    override val dateUpdated: Instant get() = synchronizer.delegate.dateUpdated

    override val dateExpires: Instant? get() = synchronizer.delegate.dateExpires

    override val isRemoved: Boolean get() = synchronizer.delegate.isRemoved

    override suspend fun setTtl(ttl: Duration) = synchronizer.doSynchronizeSuspend { synchronizer.delegate.setTtl(ttl) }

    /**
     * Same pattern as the lambda forms, but the index and useCache travel in a closure object
     * together with the synchronizer.
     */
    override suspend fun getItem(itemIndex: Long, useCache: Boolean): SyncList.Item = synchronizer.doSynchronizeSuspend(
        SyncListSynchronizerGetItemInlinedDoSynchronizeSuspendClosure(synchronizer, itemIndex, useCache)
    )

    override suspend fun addItem(itemData: JsonObject): SyncList.Item =
        synchronizer.doSynchronizeSuspend { synchronizer.delegate.addItem(itemData) }

    override suspend fun addItemWithTtl(itemData: JsonObject, ttl: Duration): SyncList.Item =
        synchronizer.doSynchronizeSuspend { synchronizer.delegate.addItemWithTtl(itemData, ttl) }

    override suspend fun setItem(itemIndex: Long, itemData: JsonObject): SyncList.Item =
        synchronizer.doSynchronizeSuspend(
            SyncListSynchronizerSetItemInlinedDoSynchronizeSuspendClosure(synchronizer, itemIndex, itemData)
        )

    override suspend fun setItemWithTtl(itemIndex: Long, itemData: JsonObject, ttl: Duration): SyncList.Item =
        synchronizer.doSynchronizeSuspend { synchronizer.delegate.setItemWithTtl(itemIndex, itemData, ttl) }

    override suspend fun mutateItem(itemIndex: Long, mutator: suspend (JsonObject) -> JsonObject?): SyncList.Item =
        synchronizer.doSynchronizeSuspend(
            SyncListSynchronizerMutateItemInlinedDoSynchronizeSuspendClosure(synchronizer, itemIndex, mutator)
        )

    /**
     * The mutator is captured as it is. It therefore runs wherever the wrapped list calls it,
     * inside the synchronized call.
     */
    override suspend fun mutateItemWithTtl(
        itemIndex: Long,
        ttl: Duration,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncList.Item = synchronizer.doSynchronizeSuspend {
        synchronizer.delegate.mutateItemWithTtl(itemIndex, ttl, mutator)
    }

    override suspend fun removeItem(itemIndex: Long) = synchronizer.doSynchronizeSuspend(
        SyncListSynchronizerRemoveItemInlinedDoSynchronizeSuspendClosure(synchronizer, itemIndex)
    )

    override suspend fun removeList() = synchronizer.doSynchronizeSuspend(
        SyncListSynchronizerRemoveListInlinedDoSynchronizeSuspendClosure(synchronizer)
    )

    /**
     * Returns the wrapped list's own iterator, built directly and not through the synchronizer.
     */
    override fun queryItems(
        startIndex: Long?,
        includeStartIndex: Boolean,
        queryOrder: QueryOrder,
        pageSize: Int,
        useCache: Boolean
    ): SyncIterator<SyncList.Item> =
        synchronizer.delegate.queryItems(startIndex, includeStartIndex, queryOrder, pageSize, useCache)

    /**
     * The result of doSynchronizeAsync is not kept, so close has nothing to report back.
     */
    override fun close() {
        synchronizer.doSynchronizeAsync(SyncListSynchronizerCloseInlinedDoSynchronizeAsyncClosure(synchronizer))
    }
}
