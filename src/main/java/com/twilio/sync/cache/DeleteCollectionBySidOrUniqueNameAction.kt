/*
 * Transaction body that removes a cached list or map. It looks up the metadata row by sid or
 * unique name, deletes all of that collection's items, and then deletes the metadata row. When no
 * metadata matches, it does nothing.
 */
package com.twilio.sync.cache

import com.squareup.sqldelight.TransactionWithoutReturn
import com.twilio.sync.cache.persistent.getCollectionItemDataQueries
import com.twilio.sync.cache.persistent.getCollectionMetadataQueries
import com.twilio.sync.utils.CollectionType

internal class DeleteCollectionBySidOrUniqueNameAction(
    private val syncCache: SyncCache,
    private val collectionType: CollectionType,
    private val sidOrUniqueName: String
): (TransactionWithoutReturn) -> Unit {

    override fun invoke(transaction: TransactionWithoutReturn) {
        val metadata =
            getCollectionMetadataQueries(syncCache.database).selectBySidOrUniqueName(
                collectionType, sidOrUniqueName
            ).executeAsOneOrNull() ?: return

        // Items are keyed by the collection sid, so a unique name is first resolved to the sid
        // through the metadata row read above.
        getCollectionItemDataQueries(syncCache.database).deleteAllByCollectionSid(
            collectionType, metadata.sid
        )
        getCollectionMetadataQueries(syncCache.database).deleteBySid(collectionType, metadata.sid)
    }
}
