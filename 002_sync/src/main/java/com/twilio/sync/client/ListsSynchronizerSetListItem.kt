package com.twilio.sync.client

import com.twilio.sync.entities.SyncList
import com.twilio.sync.utils.Synchronizer
import kotlinx.serialization.json.JsonObject

/**
 * Requires the delegate to implement Lists; any other delegate throws ClassCastException.
 */
internal suspend fun Synchronizer.setListItemInlined(
    listSidOrUniqueName: String,
    itemIndex: Long,
    itemData: JsonObject
): SyncList.Item = (this.delegate as Lists).setListItem(listSidOrUniqueName, itemIndex, itemData)
