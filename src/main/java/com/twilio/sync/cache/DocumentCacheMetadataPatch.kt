/*
 * Describes one change to a cached document and applies it to the stored row. update copies over
 * the patch's revision, event id, update and expiry dates, and data. All other columns of the row
 * are kept.
 */
package com.twilio.sync.cache

import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

/** A change of a cached document, as an update event tells it. */
internal data class DocumentCacheMetadataPatch(
    val sid: String,
    val revision: String,
    val lastEventId: Long,
    val dateUpdated: Instant,
    val dateExpires: Instant?,
    val data: JsonObject,
)

/**
 * dateExpires is copied even when it is null, so a patch without an expiry clears the stored one.
 */
internal fun DocumentCacheMetadata.update(patch: DocumentCacheMetadataPatch) = copy(
    revision = patch.revision,
    lastEventId = patch.lastEventId,
    dateUpdated = patch.dateUpdated,
    dateExpires = patch.dateExpires,
    documentData = patch.data,
)
