/*
 * Packages writing one map item as a suspend function value: the constructor captures the
 * synchronizer, map, key and JSON data, and invoking it forwards them to the delegate's
 * setMapItem.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncMap
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Runs [Maps.setMapItem] on the synchronizer's delegate. */
class MapsSynchronizerSetMapItemInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Maps>,
    private val mapSidOrUniqueName: String,
    private val itemKey: String,
    private val itemData: JsonObject
) : suspend (CoroutineScope) -> SyncMap.Item {

    /**
     * Returns the item setMapItem yields.
     */
    override suspend fun invoke(scope: CoroutineScope): SyncMap.Item =
        synchronizer.delegate.setMapItem(mapSidOrUniqueName, itemKey, itemData)
}
