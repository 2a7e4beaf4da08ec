package com.twilio.sync.utils

import kotlinx.datetime.Instant

/**
 * Metadata of a list or map. [isEmpty], [beginId] (the first item) and [endId] (the last item) are
 * what the cache knows of the collection's items: null means unknown.
 */
data class CollectionMetadata(
    val collectionType: CollectionType,
    val sid: String,
    val uniqueName: String?,
    val dateCreated: Instant,
    val dateUpdated: Instant,
    val dateExpires: Instant?,
    val revision: String,
    val lastEventId: Long,
    val isEmpty: Boolean? = null,
    val beginId: CollectionItemId? = null,
    val endId: CollectionItemId? = null,
) {
    /** Keeps what [other] (the stored metadata) knows of the items where this one does not. */
    fun merge(other: CollectionMetadata?): CollectionMetadata = copy(
        isEmpty = isEmpty ?: other?.isEmpty,
        beginId = beginId ?: other?.beginId,
        endId = endId ?: other?.endId,
    )
}
