/*
 * Hands each document metadata value to SyncDocumentImpl.handleMetadataChanged, as an object that
 * can stand in for a suspend callback.
 */
package com.twilio.sync.entities

import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata

internal class SyncDocumentImplMetadataChangedClosure(
    private val syncDocument: SyncDocumentImpl
) : suspend (DocumentCacheMetadata) -> Unit {
    override suspend fun invoke(metadata: DocumentCacheMetadata) {
        syncDocument.handleMetadataChanged(metadata)
    }
}
