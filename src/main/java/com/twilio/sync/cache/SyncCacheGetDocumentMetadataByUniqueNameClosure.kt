/*
 * Extracts lastEventId from a metadata row looked up by unique name, or gives null when the row is
 * absent.
 */
package com.twilio.sync.cache

import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata

internal object SyncCacheGetDocumentMetadataByUniqueNameClosure: (DocumentCacheMetadata?) -> Long?{
    override fun invoke(metadata: DocumentCacheMetadata?): Long? {
        return metadata?.lastEventId
    }
}
