package com.twilio.sync.utils

/** Addresses an item of a collection: a list item by its index, a map item by its key. */
sealed class CollectionItemId {
    abstract val id: Any

    abstract val collectionType: CollectionType

    data class Index(override val id: Long) : CollectionItemId() {
        override val collectionType get() = CollectionType.List
    }

    data class Key(override val id: String) : CollectionItemId() {
        override val collectionType get() = CollectionType.Map
    }
}
