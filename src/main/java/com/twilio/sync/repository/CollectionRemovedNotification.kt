/*
 * Signals that a whole list or map, given by type and sid, was removed.
 */
package com.twilio.sync.repository

import com.twilio.sync.utils.CollectionType

data class CollectionRemovedNotification(
    val collectionType: CollectionType,
    val collectionSid: String,
) : Notification
