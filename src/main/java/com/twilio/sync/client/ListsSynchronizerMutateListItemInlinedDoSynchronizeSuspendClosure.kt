/*
 * Wraps a list-item mutation as a suspending function value whose invoke forwards the list
 * identifier, index and mutator to the synchronizer's delegate and returns the resulting item.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncList
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class ListsSynchronizerMutateListItemInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Lists>,
    private val listSidOrUniqueName: String,
    private val itemIndex: Long,
    private val mutator: suspend (currentData: JsonObject) -> JsonObject?
) : suspend (CoroutineScope) -> SyncList.Item {

    override suspend fun invoke(scope: CoroutineScope): SyncList.Item {
        return synchronizer.delegate.mutateListItem(listSidOrUniqueName, itemIndex, mutator)
    }
}
