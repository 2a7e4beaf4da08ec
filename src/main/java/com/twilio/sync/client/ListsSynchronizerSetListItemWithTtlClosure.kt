/*
 * A suspend function object that, when invoked, sets a list item with a time to live by calling
 * the synchronizer's delegate with the stored list, index, data and ttl.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncList
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration

// Sets a list item with a time-to-live on the synchronized Lists delegate.
class ListsSynchronizerSetListItemWithTtlClosure(
    private val synchronizer: Synchronizer<Lists>,
    private val listSidOrUniqueName: String,
    private val itemIndex: Long,
    private val itemData: JsonObject,
    private val ttl: Duration
) : suspend (CoroutineScope) -> SyncList.Item {

    /**
     * The scope argument is not used, and the delegate's item is returned unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): SyncList.Item {
        return synchronizer.delegate.setListItemWithTtl(listSidOrUniqueName, itemIndex, itemData, ttl)
    }
}
