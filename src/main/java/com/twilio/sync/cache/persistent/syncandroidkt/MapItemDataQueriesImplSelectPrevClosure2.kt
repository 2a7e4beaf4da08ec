/*
 * Turns the eleven values that a row-reading closure produces into a MapItemCacheData. Its
 * signature matches the mapper parameter of MapItemDataQueriesImplSelectPrevClosure.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.twilio.sync.sqldelight.cache.persistent.MapItemCacheData
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

internal object MapItemDataQueriesImplSelectPrevClosure2 : (
    String,
    String,
    Instant,
    Instant,
    Instant?,
    String,
    Long,
    JsonObject,
    Boolean,
    Boolean,
    Boolean
  ) -> MapItemCacheData {
  override fun invoke(
    mapSid_: String,
    key_: String,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    itemData: JsonObject,
    isLeftBound: Boolean,
    isRightBound: Boolean,
    isRemoved: Boolean
  ): MapItemCacheData {
    // Values are passed by position, so their order must follow the MapItemCacheData constructor.
    // Neighbouring String, Instant or Boolean arguments could be swapped without a compile error.
    return MapItemCacheData(
      mapSid_,
      key_,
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
}
