/*
 * Suspend function object that, when invoked, removes the whole list through the delegate held by
 * the given synchronizer.
 */
package com.twilio.sync.entities

import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

class SyncListSynchronizerRemoveListInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<SyncList>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        synchronizer.delegate.removeList()
    }
}
