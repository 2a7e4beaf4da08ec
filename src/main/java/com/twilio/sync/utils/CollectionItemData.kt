package com.twilio.sync.utils

import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

/**
 * A cached item of a list or map. An item is left (right) bound when the cache cannot tell whether
 * the item before (after) it is cached; a deleted item keeps its row with [isDeleted] set.
 */
data class CollectionItemData(
    val collectionSid: String,
    val itemId: CollectionItemId,
    val dateCreated: Instant,
    val dateUpdated: Instant,
    val dateExpires: Instant?,
    val revision: String,
    val lastEventId: Long,
    val data: JsonObject,
    val isLeftBound: Boolean = false,
    val isRightBound: Boolean = false,
    val isDeleted: Boolean = false,
)
