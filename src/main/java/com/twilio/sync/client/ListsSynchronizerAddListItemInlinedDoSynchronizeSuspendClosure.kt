/*
 * Captures a list identifier and item JSON as a suspending function value; invoking it forwards
 * both to the synchronizer delegate's addListItem and returns the resulting item.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncList
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class ListsSynchronizerAddListItemInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Lists>,
    private val listSidOrUniqueName: String,
    private val itemData: JsonObject
) : suspend (CoroutineScope) -> SyncList.Item {

    override suspend fun invoke(scope: CoroutineScope): SyncList.Item {
        // The scope parameter is ignored here.
        return synchronizer.delegate.addListItem(listSidOrUniqueName, itemData)
    }
}
