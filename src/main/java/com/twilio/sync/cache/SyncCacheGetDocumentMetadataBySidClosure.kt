package com.twilio.sync.cache

import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata

internal object SyncCacheGetDocumentMetadataBySidClosure : (DocumentCacheMetadata?) -> Long? {
    override fun invoke(it: DocumentCacheMetadata?): Long? {
        return it?.lastEventId
    }
}
