/*
 * Suspend function object that, when invoked, removes the list item at the captured index through
 * the synchronizer's delegate.
 */
package com.twilio.sync.entities

import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

class SyncListSynchronizerRemoveItemInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<SyncList>,
    private val itemIndex: Long
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        synchronizer.delegate.removeItem(itemIndex)
    }
}
