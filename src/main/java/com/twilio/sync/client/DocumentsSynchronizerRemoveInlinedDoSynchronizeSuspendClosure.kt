package com.twilio.sync.client

import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

/**
 * Synchronized block that removes a document through the [Documents] delegate of [synchronizer].
 */
internal class DocumentsSynchronizerRemoveInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Documents>,
    private val sidOrUniqueName: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = with(synchronizer.delegate) {
        remove(sidOrUniqueName)
    }
}
