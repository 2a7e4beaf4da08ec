/*
 * Implements the document operations by handing each one to the shared SyncRepository. The three
 * open variants differ only in the OpenOptions they build. Each one creates a SyncDocumentImpl on
 * the given scope and waits for its open() to finish before returning it. setTtl and
 * updateDocument both go through repository.updateDocument, leaving the part they do not change as
 * null.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncDocument
import com.twilio.sync.entities.SyncDocumentImpl
import com.twilio.sync.repository.OpenOptions
import com.twilio.sync.repository.SyncRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration

internal class DocumentsImpl(
    private val coroutineScope: CoroutineScope,
    private val repository: SyncRepository,
) : Documents {

    override suspend fun create(uniqueName: String?, ttl: Duration): SyncDocument =
        openDocument(OpenOptions.CreateNew(uniqueName, ttl))

    override suspend fun openOrCreate(uniqueName: String, ttl: Duration): SyncDocument =
        openDocument(OpenOptions.OpenOrCreate(uniqueName, ttl))

    override suspend fun openExisting(sidOrUniqueName: String): SyncDocument =
        openDocument(OpenOptions.OpenExisting(sidOrUniqueName))

    override suspend fun setTtl(sidOrUniqueName: String, ttl: Duration) {
        // A null data argument means only the time to live is sent.
        repository.updateDocument(sidOrUniqueName, data = null, ttl = ttl)
    }

    override suspend fun updateDocument(sidOrUniqueName: String, data: JsonObject) {
        // A null ttl means only the data is sent.
        repository.updateDocument(sidOrUniqueName, data = data, ttl = null)
    }

    override suspend fun remove(sidOrUniqueName: String) = repository.removeDocument(sidOrUniqueName)

    /**
     * apply returns the document only after open() completes; if open() throws, the exception
     * propagates and no document is returned.
     */
    private suspend fun openDocument(options: OpenOptions): SyncDocument =
        SyncDocumentImpl(coroutineScope, repository, options).apply { open() }
}
