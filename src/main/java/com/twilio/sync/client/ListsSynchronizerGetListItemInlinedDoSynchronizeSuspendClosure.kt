/*
 * Captures a list identifier, item index and cache flag as a suspending function value; invoking
 * it passes all three unchanged to the delegate's getListItem and returns its item.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncList
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

class ListsSynchronizerGetListItemInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Lists>,
    private val listSidOrUniqueName: String,
    private val itemIndex: Long,
    private val useCache: Boolean
) : suspend (CoroutineScope) -> SyncList.Item {

    override suspend fun invoke(scope: CoroutineScope): SyncList.Item {
        return synchronizer.delegate.getListItem(listSidOrUniqueName, itemIndex, useCache)
    }
}
