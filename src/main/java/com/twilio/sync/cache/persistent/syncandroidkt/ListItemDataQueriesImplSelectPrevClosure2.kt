/*
 * Packs the eleven values a row-reading closure decodes into a ListItemCacheData, matching that
 * closure's mapper signature so it can produce the plain data class.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.twilio.sync.sqldelight.cache.persistent.ListItemCacheData

internal object ListItemDataQueriesImplSelectPrevClosure2 : Function11<kotlin.String,
    kotlin.Long, kotlinx.datetime.Instant, kotlinx.datetime.Instant, kotlinx.datetime.Instant?,
    kotlin.String, kotlin.Long, kotlinx.serialization.json.JsonObject, kotlin.Boolean,
    kotlin.Boolean, kotlin.Boolean, ListItemCacheData> {
  /**
   * Order is positional end to end: the constructor takes the values exactly as received, and the
   * boolean flags share a type, so a misordering compiles without error.
   */
  override fun invoke(
    listSid_: kotlin.String,
    itemIndex_: kotlin.Long,
    dateCreated: kotlinx.datetime.Instant,
    dateUpdated: kotlinx.datetime.Instant,
    dateExpires: kotlinx.datetime.Instant?,
    revision: kotlin.String,
    lastEventId: kotlin.Long,
    itemData: kotlinx.serialization.json.JsonObject,
    isLeftBound: kotlin.Boolean,
    isRightBound: kotlin.Boolean,
    isRemoved: kotlin.Boolean
  ): ListItemCacheData = ListItemCacheData(
    listSid_,
    itemIndex_,
    dateCreated,
    dateUpdated,
    dateExpires,
    revision,
    lastEventId,
    itemData,
    isLeftBound,
    isRightBound,
    isRemoved
  )
}
