/*
 * Packages a map-item read as a suspend function value: the constructor captures the synchronizer
 * and arguments, and invoking it forwards them to the delegate's getMapItem.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncMap
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

/** Runs [Maps.getMapItem] on the synchronizer's delegate. */
class MapsSynchronizerGetMapItemInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Maps>,
    private val mapSidOrUniqueName: String,
    private val itemKey: String,
    private val useCache: Boolean
) : suspend (CoroutineScope) -> SyncMap.Item {

    /**
     * Returns the delegate's item; exceptions from getMapItem propagate.
     */
    override suspend fun invoke(scope: CoroutineScope): SyncMap.Item =
        synchronizer.delegate.getMapItem(mapSidOrUniqueName, itemKey, useCache)
}
