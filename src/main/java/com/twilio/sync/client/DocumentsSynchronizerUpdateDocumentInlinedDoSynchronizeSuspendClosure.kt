package com.twilio.sync.client

import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Synchronized block that updates the data of a document through the [Documents] delegate of [synchronizer].
 */
internal class DocumentsSynchronizerUpdateDocumentInlinedDoSynchronizeSuspendClosure(
    private val synchronizer: Synchronizer<Documents>,
    private val sidOrUniqueName: String,
    private val data: JsonObject
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = with(synchronizer.delegate) {
        updateDocument(sidOrUniqueName, data)
    }
}
