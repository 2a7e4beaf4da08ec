/*
 * Packages map removal as a suspend function value; invoking it forwards the captured sid or
 * unique name to the delegate's remove.
 */
package com.twilio.sync.client

import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

/** Runs [Maps.remove] on the synchronizer's delegate. */
class MapsSynchronizerRemoveInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Maps>,
    private val sidOrUniqueName: String
) : suspend (CoroutineScope) -> Unit {

    /**
     * Completes once remove returns; its exceptions propagate.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        synchronizer.delegate.remove(sidOrUniqueName)
    }
}
