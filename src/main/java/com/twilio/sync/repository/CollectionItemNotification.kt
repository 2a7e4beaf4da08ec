package com.twilio.sync.repository

import com.twilio.sync.utils.CollectionItemData

/**
 * An item of a list or map was added, updated or removed; [itemData] is the item after the change (a
 * removed item as it was, with the event id of its removal).
 */
sealed class CollectionItemNotification : Notification {
    abstract val itemData: CollectionItemData
}

data class CollectionItemAddedNotification(override val itemData: CollectionItemData) : CollectionItemNotification()

data class CollectionItemUpdatedNotification(override val itemData: CollectionItemData) : CollectionItemNotification()

data class CollectionItemRemovedNotification(override val itemData: CollectionItemData) : CollectionItemNotification()
