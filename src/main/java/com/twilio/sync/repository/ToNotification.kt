/*
 * Turns a raw remote event into a typed notification by switching on its event type string and
 * decoding the JSON body into the matching shape; list and map item events share the collection
 * notification types and differ only in which response serializer is used.
 */
package com.twilio.sync.repository

import com.twilio.sync.operations.DocumentMetadataResponse
import com.twilio.sync.operations.ListItemDataResponse
import com.twilio.sync.operations.MapItemDataResponse
import com.twilio.sync.subscriptions.RemoteEvent
import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionType
import com.twilio.util.json
import com.twilio.util.logger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The notification a remote event stands for; [UnknownNotification] when it is not understood. */
internal fun RemoteEvent.toNotification(): Notification = runCatching {
    // Unknown type strings give UnknownNotification without logging; only a thrown exception
    // reaches the warning below.
    when (eventType) {
        "document_updated" -> json.decodeFromJsonElement(DocumentMetadataResponse.serializer(), event).let {
            // Document and stream removals, and list or map removals, take the sid from the event
            // itself rather than from the body.
            DocumentUpdatedNotification(it.sid, it.revision, it.lastEventId, it.dateUpdated, it.dateExpires, it.data)
        }
        "document_removed" -> DocumentRemovedNotification(entitySid)
        "list_item_added" -> CollectionItemAddedNotification(listItem(event))
        "list_item_updated" -> CollectionItemUpdatedNotification(listItem(event))
        "list_item_removed" -> CollectionItemRemovedNotification(listItem(event))
        "list_removed" -> CollectionRemovedNotification(CollectionType.List, entitySid)
        "map_item_added" -> CollectionItemAddedNotification(mapItem(event))
        "map_item_updated" -> CollectionItemUpdatedNotification(mapItem(event))
        "map_item_removed" -> CollectionItemRemovedNotification(mapItem(event))
        "map_removed" -> CollectionRemovedNotification(CollectionType.Map, entitySid)
        "stream_message_published" -> StreamMessagePublishedNotification(
            entitySid, event.getValue("sid").jsonPrimitive.content, event.getValue("data").jsonObject
        )
        "stream_removed" -> StreamRemovedNotification(entitySid)
        else -> UnknownNotification(this)
    }
}.getOrElse {
    // Any failure while decoding, such as a missing required field, is logged with the whole event
    // and yields UnknownNotification, so this function never throws.
    logger.w(it) { "Cannot read $this" }
    UnknownNotification(this)
}

private fun listItem(event: JsonObject): CollectionItemData =
    json.decodeFromJsonElement(ListItemDataResponse.serializer(), event).toCollectionItemData()

private fun mapItem(event: JsonObject): CollectionItemData =
    json.decodeFromJsonElement(MapItemDataResponse.serializer(), event).toCollectionItemData()
