/*
 * Captures a list identifier and item index; invoking this suspending function value forwards both
 * to the delegate's removeListItem, ignoring the scope argument and returning Unit.
 */
package com.twilio.sync.client

import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

class ListsSynchronizerRemoveListItemInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Lists>,
    private val listSidOrUniqueName: String,
    private val itemIndex: Long
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        synchronizer.delegate.removeListItem(listSidOrUniqueName, itemIndex)
    }
}
