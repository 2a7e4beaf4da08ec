/*
 * Suspend function object that captures an index and JSON data, then on invocation sets that list
 * item through the synchronizer's delegate and returns the resulting item.
 */
package com.twilio.sync.entities

import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class SyncListSynchronizerSetItemInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<SyncList>,
    private val itemIndex: Long,
    private val itemData: JsonObject
) : suspend (CoroutineScope) -> SyncList.Item {

    override suspend fun invoke(scope: CoroutineScope): SyncList.Item {
        return synchronizer.delegate.setItem(itemIndex, itemData)
    }
}
