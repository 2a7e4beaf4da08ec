package com.twilio.sync.cache

import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata

internal object SyncCacheGetDocumentMetadataByUniqueNameClosure: (DocumentCacheMetadata?) -> Long?{
    override fun invoke(it: DocumentCacheMetadata?): Long? {
        return it?.lastEventId
    }
}
