/*
 * Each suspending Lists call runs through one Synchronizer that holds the delegate. Some methods
 * give doSynchronizeSuspend a lambda, and others give it a closure object built with the
 * synchronizer and the call's arguments. Every one of them ends in a delegate call with unchanged
 * arguments. queryItems is not suspending and calls the delegate directly.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncList
import com.twilio.sync.utils.QueryOrder
import com.twilio.sync.utils.SyncIterator
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration

/** Runs the calls of [Lists] on the client's coroutine scope. */
internal class ListsSynchronizer(coroutineScope: CoroutineScope, delegate: Lists) : Lists {

    /**
     * This is the only reference to the delegate; each method reaches it through
     * synchronizer.delegate.
     */
    private val synchronizer = Synchronizer(coroutineScope, delegate)

    /**
     * The create lambda forwards uniqueName and ttl as given.
     */
    override suspend fun create(uniqueName: String?, ttl: Duration): SyncList =
        synchronizer.doSynchronizeSuspend { synchronizer.delegate.create(uniqueName, ttl) }

    override suspend fun openOrCreate(uniqueName: String, ttl: Duration): SyncList =
        synchronizer.doSynchronizeSuspend { synchronizer.delegate.openOrCreate(uniqueName, ttl) }

    /**
     * A closure object takes the synchronizer and the argument in place of a lambda.
     */
    override suspend fun openExisting(sidOrUniqueName: String): SyncList = synchronizer.doSynchronizeSuspend(
        ListsSynchronizerOpenExistingInlinedDoSynchronizeSuspendClosure(synchronizer, sidOrUniqueName)
    )

    /**
     * ListsSynchronizerSetTtlClosure calls setTtl on synchronizer.delegate with the stored sid and
     * ttl.
     */
    override suspend fun setTtl(sidOrUniqueName: String, ttl: Duration) =
        synchronizer.doSynchronizeSuspend(ListsSynchronizerSetTtlClosure(synchronizer, sidOrUniqueName, ttl))

    override suspend fun remove(sidOrUniqueName: String) = synchronizer.doSynchronizeSuspend(
        ListsSynchronizerRemoveInlinedDoSynchronizeSuspendClosure(synchronizer, sidOrUniqueName)
    )

    /**
     * All three arguments, useCache included, are captured by the closure object.
     */
    override suspend fun getListItem(listSidOrUniqueName: String, itemIndex: Long, useCache: Boolean): SyncList.Item =
        synchronizer.doSynchronizeSuspend(
            ListsSynchronizerGetListItemInlinedDoSynchronizeSuspendClosure(
                synchronizer, listSidOrUniqueName, itemIndex, useCache
            )
        )

    /**
     * A closure object is used here, while addListItemWithTtl below uses a lambda.
     */
    override suspend fun addListItem(listSidOrUniqueName: String, itemData: JsonObject): SyncList.Item =
        synchronizer.doSynchronizeSuspend(
            ListsSynchronizerAddListItemInlinedDoSynchronizeSuspendClosure(synchronizer, listSidOrUniqueName, itemData)
        )

    override suspend fun addListItemWithTtl(
        listSidOrUniqueName: String,
        itemData: JsonObject,
        ttl: Duration
    ): SyncList.Item = synchronizer.doSynchronizeSuspend {
        // The lambda forwards the call directly, with the ttl included.
        synchronizer.delegate.addListItemWithTtl(listSidOrUniqueName, itemData, ttl)
    }

    override suspend fun setListItem(
        listSidOrUniqueName: String,
        itemIndex: Long,
        itemData: JsonObject
    ): SyncList.Item = synchronizer.doSynchronizeSuspend {
        // This lambda calls setListItemInlined on the synchronizer rather than calling setListItem
        // on the delegate directly.
        synchronizer.setListItemInlined(listSidOrUniqueName, itemIndex, itemData)
    }

    /**
     * ListsSynchronizerSetListItemWithTtlClosure calls setListItemWithTtl on the delegate with
     * these five values.
     */
    override suspend fun setListItemWithTtl(
        listSidOrUniqueName: String,
        itemIndex: Long,
        itemData: JsonObject,
        ttl: Duration
    ): SyncList.Item = synchronizer.doSynchronizeSuspend(
        ListsSynchronizerSetListItemWithTtlClosure(synchronizer, listSidOrUniqueName, itemIndex, itemData, ttl)
    )

    /**
     * The mutator is handed to the closure object unchanged.
     */
    override suspend fun mutateListItem(
        listSidOrUniqueName: String,
        itemIndex: Long,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncList.Item = synchronizer.doSynchronizeSuspend(
        ListsSynchronizerMutateListItemInlinedDoSynchronizeSuspendClosure(
            synchronizer, listSidOrUniqueName, itemIndex, mutator
        )
    )

    override suspend fun mutateListItemWithTtl(
        listSidOrUniqueName: String,
        itemIndex: Long,
        ttl: Duration,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncList.Item = synchronizer.doSynchronizeSuspend {
        // The mutator is forwarded unchanged, together with the ttl.
        synchronizer.delegate.mutateListItemWithTtl(listSidOrUniqueName, itemIndex, ttl, mutator)
    }

    /**
     * The Unit result comes back through doSynchronizeSuspend.
     */
    override suspend fun removeListItem(listSidOrUniqueName: String, itemIndex: Long) =
        synchronizer.doSynchronizeSuspend(
            ListsSynchronizerRemoveListItemInlinedDoSynchronizeSuspendClosure(
                synchronizer, listSidOrUniqueName, itemIndex
            )
        )

    /**
     * This runs on the caller's thread without doSynchronizeSuspend and returns the delegate's
     * iterator as it is.
     */
    override fun queryItems(
        listSidOrUniqueName: String,
        startIndex: Long?,
        includeStartIndex: Boolean,
        queryOrder: QueryOrder,
        pageSize: Int,
        useCache: Boolean
    ): SyncIterator<SyncList.Item> = synchronizer.delegate.queryItems(
        listSidOrUniqueName, startIndex, includeStartIndex, queryOrder, pageSize, useCache
    )
}
