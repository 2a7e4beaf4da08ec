/*
 * Suspend function object that captures an index and a mutator, then on invocation asks the
 * synchronizer's delegate to mutate that list item.
 */
package com.twilio.sync.entities

import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class SyncListSynchronizerMutateItemInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<SyncList>,
    private val itemIndex: Long,
    private val mutator: suspend (JsonObject) -> JsonObject?
) : suspend (CoroutineScope) -> SyncList.Item {

    override suspend fun invoke(scope: CoroutineScope): SyncList.Item {
        return synchronizer.delegate.mutateItem(itemIndex, mutator)
    }
}
