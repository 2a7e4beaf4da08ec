/*
 * Sets one list item by passing the request directly to the synchronizer's delegate.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncList
import com.twilio.sync.utils.Synchronizer
import kotlinx.serialization.json.JsonObject

/**
 * Passes all three arguments unchanged and returns the delegate's item as is.
 */
internal suspend fun Synchronizer<Lists>.setListItemInlined(
    listSidOrUniqueName: String,
    itemIndex: Long,
    itemData: JsonObject
): SyncList.Item = this.delegate.setListItem(listSidOrUniqueName, itemIndex, itemData)
