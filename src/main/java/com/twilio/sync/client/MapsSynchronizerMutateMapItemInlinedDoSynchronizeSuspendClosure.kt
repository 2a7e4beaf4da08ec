/*
 * Packages a map-item mutation as a suspend function value: the constructor captures the
 * synchronizer, map, key and mutator, and invoking it forwards them unchanged to the delegate's
 * mutateMapItem.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncMap
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Runs [Maps.mutateMapItem] on the synchronizer's delegate. */
class MapsSynchronizerMutateMapItemInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Maps>,
    private val mapSidOrUniqueName: String,
    private val itemKey: String,
    private val mutator: suspend (JsonObject) -> JsonObject?
) : suspend (CoroutineScope) -> SyncMap.Item {

    /**
     * The mutator is passed through, not called here.
     */
    override suspend fun invoke(scope: CoroutineScope): SyncMap.Item =
        synchronizer.delegate.mutateMapItem(mapSidOrUniqueName, itemKey, mutator)
}
