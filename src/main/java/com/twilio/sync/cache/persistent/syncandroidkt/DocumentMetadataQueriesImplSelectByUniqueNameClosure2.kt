/*
 * Builds a DocumentCacheMetadata from the eight decoded column values of a unique-name lookup row,
 * taken in column order.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

internal object DocumentMetadataQueriesImplSelectByUniqueNameClosure2 : (
  String,
  String?,
  Instant,
  Instant,
  Instant?,
  String,
  Long,
  JsonObject
) -> DocumentCacheMetadata {
  /**
   * Arguments are passed by name, so the trailing underscore on uniqueName_ does not change which
   * field it fills.
   */
  override fun invoke(
    sid: String,
    uniqueName_: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    documentData: JsonObject
  ): DocumentCacheMetadata = DocumentCacheMetadata(
      sid = sid, uniqueName = uniqueName_, dateCreated = dateCreated,
      dateUpdated = dateUpdated,
      dateExpires = dateExpires, revision = revision, lastEventId = lastEventId,
      documentData = documentData
  )
}
