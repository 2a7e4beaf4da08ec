/*
 * Suspend function object that captures a list index and a cache flag, then on invocation fetches
 * that item from the synchronizer's delegate.
 */
package com.twilio.sync.entities

import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

class SyncListSynchronizerGetItemInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<SyncList>,
    private val itemIndex: Long,
    private val useCache: Boolean
) : suspend (CoroutineScope) -> SyncList.Item {

    /**
     * The scope argument is ignored, and the delegate's item is returned unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): SyncList.Item {
        return synchronizer.delegate.getItem(itemIndex, useCache)
    }
}
