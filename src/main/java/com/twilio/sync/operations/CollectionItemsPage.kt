package com.twilio.sync.operations

import com.twilio.sync.utils.CollectionItemData

/**
 * One page of a collection's items in the requested order; a token is null when there is no page
 * that way.
 */
internal data class CollectionItemsPage(
    val items: List<CollectionItemData>,
    val nextToken: String?,
    val prevToken: String?
)
