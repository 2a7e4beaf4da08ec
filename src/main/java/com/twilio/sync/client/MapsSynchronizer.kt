/*
 * Each suspending Maps call runs through one Synchronizer that holds the delegate. Some methods
 * give doSynchronizeSuspend a lambda, and others give it a closure object built with the
 * synchronizer and the call's arguments. Every one of them ends in a delegate call with unchanged
 * arguments. queryItems is not suspending and calls the delegate directly.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncMap
import com.twilio.sync.utils.QueryOrder
import com.twilio.sync.utils.SyncIterator
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration

/** Runs the calls of [Maps] on the client's coroutine scope. */
internal class MapsSynchronizer(coroutineScope: CoroutineScope, delegate: Maps) : Maps {

    /**
     * This is the only reference to the delegate; each method reaches it through
     * synchronizer.delegate.
     */
    private val synchronizer = Synchronizer(coroutineScope, delegate)

    override suspend fun create(uniqueName: String?, ttl: Duration): SyncMap =
        synchronizer.doSynchronizeSuspend { synchronizer.delegate.create(uniqueName, ttl) }

    override suspend fun openOrCreate(uniqueName: String, ttl: Duration): SyncMap =
        synchronizer.doSynchronizeSuspend { synchronizer.delegate.openOrCreate(uniqueName, ttl) }

    /**
     * A closure object takes the synchronizer and the argument in place of a lambda.
     */
    override suspend fun openExisting(sidOrUniqueName: String): SyncMap = synchronizer.doSynchronizeSuspend(
        MapsSynchronizerOpenExistingInlinedDoSynchronizeSuspendClosure(synchronizer, sidOrUniqueName)
    )

    override suspend fun setTtl(sidOrUniqueName: String, ttl: Duration) =
        synchronizer.doSynchronizeSuspend { synchronizer.delegate.setTtl(sidOrUniqueName, ttl) }

    override suspend fun remove(sidOrUniqueName: String) = synchronizer.doSynchronizeSuspend(
        MapsSynchronizerRemoveInlinedDoSynchronizeSuspendClosure(synchronizer, sidOrUniqueName)
    )

    /**
     * All three arguments, useCache included, are captured by the closure object.
     */
    override suspend fun getMapItem(mapSidOrUniqueName: String, itemKey: String, useCache: Boolean): SyncMap.Item =
        synchronizer.doSynchronizeSuspend(
            MapsSynchronizerGetMapItemInlinedDoSynchronizeSuspendClosure(
                synchronizer, mapSidOrUniqueName, itemKey, useCache
            )
        )

    /**
     * A closure object is used here, while setMapItemWithTtl below uses a lambda.
     */
    override suspend fun setMapItem(mapSidOrUniqueName: String, itemKey: String, itemData: JsonObject): SyncMap.Item =
        synchronizer.doSynchronizeSuspend(
            MapsSynchronizerSetMapItemInlinedDoSynchronizeSuspendClosure(
                synchronizer, mapSidOrUniqueName, itemKey, itemData
            )
        )

    override suspend fun setMapItemWithTtl(
        mapSidOrUniqueName: String,
        itemKey: String,
        itemData: JsonObject,
        ttl: Duration
    ): SyncMap.Item = synchronizer.doSynchronizeSuspend {
        // The lambda forwards the call directly, with the ttl included.
        synchronizer.delegate.setMapItemWithTtl(mapSidOrUniqueName, itemKey, itemData, ttl)
    }

    /**
     * The mutator is handed to the closure object unchanged.
     */
    override suspend fun mutateMapItem(
        mapSidOrUniqueName: String,
        itemKey: String,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncMap.Item = synchronizer.doSynchronizeSuspend(
        MapsSynchronizerMutateMapItemInlinedDoSynchronizeSuspendClosure(
            synchronizer, mapSidOrUniqueName, itemKey, mutator
        )
    )

    override suspend fun mutateMapItemWithTtl(
        mapSidOrUniqueName: String,
        itemKey: String,
        ttl: Duration,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncMap.Item = synchronizer.doSynchronizeSuspend {
        // The mutator is forwarded unchanged, together with the ttl.
        synchronizer.delegate.mutateMapItemWithTtl(mapSidOrUniqueName, itemKey, ttl, mutator)
    }

    /**
     * The Unit result comes back through doSynchronizeSuspend.
     */
    override suspend fun removeMapItem(mapSidOrUniqueName: String, itemKey: String) =
        synchronizer.doSynchronizeSuspend(
            MapsSynchronizerRemoveMapItemInlinedDoSynchronizeSuspendClosure(synchronizer, mapSidOrUniqueName, itemKey)
        )

    /**
     * This runs on the caller's thread without doSynchronizeSuspend and returns the delegate's
     * iterator as it is.
     */
    override fun queryItems(
        mapSidOrUniqueName: String,
        startKey: String?,
        includeStartKey: Boolean,
        queryOrder: QueryOrder,
        pageSize: Int,
        useCache: Boolean
    ): SyncIterator<SyncMap.Item> = synchronizer.delegate.queryItems(
        mapSidOrUniqueName, startKey, includeStartKey, queryOrder, pageSize, useCache
    )
}
