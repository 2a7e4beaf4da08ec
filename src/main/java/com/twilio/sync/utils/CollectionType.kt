/*
 * The two kinds of collection: a CollectionItemId.Index belongs to a List, a Key to a Map.
 */
package com.twilio.sync.utils

enum class CollectionType { List, Map }
