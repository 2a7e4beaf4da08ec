/*
 * Packages opening an existing map as a suspend function value that forwards the captured sid or
 * unique name to the delegate's openExisting.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncMap
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

/** Runs [Maps.openExisting] on the synchronizer's delegate. */
class MapsSynchronizerOpenExistingInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Maps>,
    private val sidOrUniqueName: String
) : suspend (CoroutineScope) -> SyncMap {

    /**
     * Returns the delegate's map as is.
     */
    override suspend fun invoke(scope: CoroutineScope): SyncMap =
        synchronizer.delegate.openExisting(sidOrUniqueName)
}
