/*
 * Holds a list SID or unique name and, when invoked as a suspending function, opens that existing
 * list through the synchronizer's delegate, ignoring the scope argument.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncList
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

class ListsSynchronizerOpenExistingInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Lists>,
    private val sidOrUniqueName: String
) : suspend (CoroutineScope) -> SyncList {

    override suspend fun invoke(scope: CoroutineScope): SyncList {
        return synchronizer.delegate.openExisting(sidOrUniqueName)
    }
}
