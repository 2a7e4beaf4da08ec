/*
 * Captures a list SID or unique name; invoking this suspending function value asks the
 * synchronizer's delegate to remove that list and returns Unit.
 */
package com.twilio.sync.client

import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

class ListsSynchronizerRemoveInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Lists>,
    private val sidOrUniqueName: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        synchronizer.delegate.remove(sidOrUniqueName)
    }
}
