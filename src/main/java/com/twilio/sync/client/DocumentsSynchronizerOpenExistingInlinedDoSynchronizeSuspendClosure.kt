package com.twilio.sync.client

import com.twilio.sync.entities.SyncDocument
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope

/**
 * Synchronized block that opens an existing document through the [Documents] delegate of [synchronizer].
 */
internal class DocumentsSynchronizerOpenExistingInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Documents>,
    private val sidOrUniqueName: String
) : suspend (CoroutineScope) -> SyncDocument {

    override suspend fun invoke(scope: CoroutineScope): SyncDocument = with(synchronizer.delegate) {
        openExisting(sidOrUniqueName)
    }
}
