/*
 * Packages removing one map item as a suspend function value; invoking it forwards the captured
 * map name and item key to the delegate's removeMapItem.
 */
package com.twilio.sync.client

import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

/** Runs [Maps.removeMapItem] on the synchronizer's delegate. */
class MapsSynchronizerRemoveMapItemInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Maps>,
    private val mapSidOrUniqueName: String,
    private val itemKey: String
) : suspend (CoroutineScope) -> Unit {

    /**
     * Completes once removeMapItem returns.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        synchronizer.delegate.removeMapItem(mapSidOrUniqueName, itemKey)
    }
}
