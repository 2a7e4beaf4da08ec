/*
 * Stand-in for the sync service: the server that the operations (com.twilio.sync.operations) and the
 * subscription manager talk to through Twilsock. It keeps everything in memory, is shared by every
 * connection in the process and computes each answer from what it stores.
 *
 * Wire format (host ignored, routing on the path; path and query parts are URL-decoded, "+" = space as
 * java.net.URLEncoder writes it):
 *  GET  /v4/Configuration            -> 200 {"links": {subscriptions, documents, document, maps, map, map_items,
 *                                        map_item, lists, list, list_items, list_item, streams, stream,
 *                                        stream_messages, insights_items}}; links are "<scheme://host>/v3/...",
 *                                        templates with {id} (sid or unique name), {key}, {index}.
 *  POST /v3/{Documents|Lists|Maps|Streams}         {"unique_name"?, "data"?, "ttl"?} -> 201 entity;
 *                                        unique name taken -> 409.
 *  GET  /v3/<Kind>/{id}              -> 200 entity | 404
 *  POST /v3/<Kind>/{id}              {"data"?, "ttl"?} -> 200 entity (data for documents only)
 *  DELETE /v3/<Kind>/{id}            -> 204, no body
 *  POST /v3/Lists/{id}/Items         {"data", "ttl"?} -> 201 item (index = next index, never reused)
 *  GET  /v3/{Lists|Maps}/{id}/Items?from=<index|key>&order=asc|desc&page_size=N&page_token=<t>
 *                                    -> 200 {"items": [..], "meta": {"next_token"?, "previous_token"?}}
 *                                        (from inclusive, default page size 50; a token carries order and
 *                                        position, so it needs no other parameter)
 *  GET  /v3/{Lists|Maps}/{id}/Items/{index|key}    -> 200 item | 404
 *  POST /v3/{Lists|Maps}/{id}/Items/{index|key}    {"data"?, "ttl"?} -> 200 item; a missing map item is
 *                                        created (201, data required); a missing list item -> 404
 *  DELETE /v3/{Lists|Maps}/{id}/Items/{index|key}  -> 200 the removed item (its date_updated and
 *                                        last_event_id are those of the removal)
 *  POST /v3/Streams/{id}/Messages    {"data"} -> 201 {"sid": "TZ..."}
 *  POST /v3/Subscriptions            {"event_protocol_version", "action": "establish"|"cancel",
 *                                     "correlation_id", "requests": [{"object_sid", "object_type",
 *                                     "last_event_id"?}]} -> 202 {}
 * Entities: document {sid, unique_name?, date_created, date_updated, date_expires?, revision, last_event_id,
 * data}; list / map the same without data; stream {sid, unique_name?, date_expires?}. Items {index, list_sid |
 * key, map_sid, date_created, date_updated, date_expires?, revision, last_event_id, data}. Sids "ET" / "ES" /
 * "MP" / "TO" + 32 hex. Dates ISO-8601 (milliseconds), revision hex, "ttl" seconds (0 = no expiry). An entity or
 * item whose date_expires has passed is gone (404), and its subscribers get its removal event as it expires.
 * last_event_id: per entity, +1 on every event of the entity or its items (TTL changes of lists, maps and streams
 * send none and keep it); an item's last_event_id is the entity event id of its last change.
 * Errors: {"status", "code", "message"} with that status (404 / 54100, 409 / 54301, 400 / 54007, 405 / 54008).
 * Socket messages, type "twilio.sync.event", on the connection that subscribed:
 *  {"event_type": "subscription_established", "correlation_id", "events": [{"object_sid", "object_type",
 *   "last_event_id"? (not streams), "replay_status": "completed"}]}, then the stored entity events newer than
 *   the request's last_event_id (the last 100 are kept); "subscription_failed" with events [{"object_sid",
 *   "object_type", "error": {status 404, code, message}}]; "subscription_canceled" with [{"object_sid",
 *   "object_type"}] for "cancel".
 *  Entity events to every subscribed connection, the changing one included: {"event_type": T, "event": E}, T
 *   one of document_updated (also on a document TTL change), document_removed, list_item_added,
 *   list_item_updated, list_item_removed, list_removed, map_item_*, map_removed, stream_message_published,
 *   stream_removed; E = the object as the REST answer gives it (stream message {sid, data}) plus "object_sid"
 *   (entity sid) and "id" (the entity's new last_event_id; none for streams).
 * Messages go out after the answer is computed, outside the state lock, in the order the changes happened.
 */
package com.twilio.sync.service

import com.twilio.twilsock.client.TwilsockConnection
import com.twilio.twilsock.client.TwilsockService
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest
import com.twilio.twilsock.util.HttpResponse
import io.ktor.http.decodeURLPart
import io.ktor.http.decodeURLQueryComponent
import java.util.Base64
import java.util.Date
import java.util.Timer
import java.util.TreeMap
import java.util.UUID
import kotlin.concurrent.timerTask
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.Json

object SyncServiceStandIn : TwilsockService {
    private const val MESSAGE_TYPE = "twilio.sync.event"
    private const val HISTORY_SIZE = 100
    private const val DEFAULT_PAGE_SIZE = 50

    private enum class Kind(val path: String, val objectType: String, val sidPrefix: String, val subPath: String?) {
        DOCUMENT("Documents", "document", "ET", null),
        LIST("Lists", "list", "ES", "Items"),
        MAP("Maps", "map", "MP", "Items"),
        STREAM("Streams", "stream", "TO", "Messages"),
    }

    private class Item(val id: Any, val dateCreated: Instant, var data: JsonObject, var dateExpires: Instant?) {
        var dateUpdated = dateCreated
        var revision = 0L
        var lastEventId = 0L
    }

    private class Entity(val kind: Kind, val sid: String, val uniqueName: String?, val dateCreated: Instant) {
        var dateUpdated = dateCreated
        var dateExpires: Instant? = null
        var revision = 0L
        var lastEventId = 0L
        var data = JsonObject(emptyMap())
        var nextIndex = 0L
        val items = TreeMap<Any, Item> { a, b -> if (a is Long) a.compareTo(b as Long) else (a as String).compareTo(b as String) }
        val history = ArrayDeque<Pair<Long, String>>()
    }

    private class Failure(val status: Int, val code: Int, message: String) : Exception(message)

    private val lock = Any()
    private val deliveryLock = Any()
    private val entities = LinkedHashMap<String, Entity>()
    private val subscribers = HashMap<String, MutableSet<TwilsockConnection>>()
    private val outbox = ArrayDeque<Pair<TwilsockConnection, String>>()
    private val expiryTimer = Timer("sync-service-expiry", true)

    /** Forgets every entity, subscription and undelivered message. */
    fun reset() = synchronized(lock) {
        entities.clear()
        subscribers.clear()
        outbox.clear()
    }

    override suspend fun handleRequest(connection: TwilsockConnection, request: HttpRequest): HttpResponse {
        val response = synchronized(lock) {
            try {
                route(connection, request, now())
            } catch (e: Failure) {
                respond(e.status, buildJsonObject {
                    put("status", e.status)
                    put("code", e.code)
                    put("message", e.message)
                })
            }
        }
        flush()
        return response
    }

    override fun onDisconnected(connection: TwilsockConnection) = synchronized(lock) {
        subscribers.values.forEach { it.remove(connection) }
    }

    private fun flush() = synchronized(deliveryLock) {
        while (true) {
            val (connection, message) = synchronized(lock) { outbox.removeFirstOrNull() } ?: break
            connection.deliver(MESSAGE_TYPE, message)
        }
    }

    private fun route(connection: TwilsockConnection, request: HttpRequest, now: Instant): HttpResponse {
        purgeExpired(now)
        val afterScheme = request.url.indexOf("://").let { if (it < 0) 0 else it + 3 }
        val pathStart = request.url.indexOf('/', afterScheme).takeIf { it >= 0 } ?: notFound(request.url)
        val base = request.url.substring(0, pathStart)
        val path = request.url.substring(pathStart).substringBefore('?')
        val segments = path.split('/').filter { it.isNotEmpty() }.map { it.decodeURLPart() }
        val params = request.url.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            it.substringBefore('=').decodeURLQueryComponent(plusIsSpace = true) to
                it.substringAfter('=', "").decodeURLQueryComponent(plusIsSpace = true)
        }
        val body = parseBody(request.payload)
        val method = request.method

        if (segments == listOf("v4", "Configuration")) {
            return if (method == HttpMethod.GET) respond(200, configuration(base)) else notAllowed()
        }
        if (segments.size == 2 && segments == listOf("v3", "Subscriptions")) {
            return if (method == HttpMethod.POST) subscribe(connection, body) else notAllowed()
        }
        val kind = Kind.values().find { it.path == segments.getOrNull(1) }
        if (segments.firstOrNull() != "v3" || kind == null) notFound(path)
        if (segments.size == 2) return if (method == HttpMethod.POST) create(kind, body, now) else notAllowed()

        val entity = entities.values.find { it.kind == kind && (it.sid == segments[2] || it.uniqueName == segments[2]) }
            ?: notFound("${kind.objectType} ${segments[2]}")
        if (segments.size == 3) {
            return when (method) {
                HttpMethod.GET -> respond(200, render(entity))
                HttpMethod.POST -> update(entity, body, now)
                HttpMethod.DELETE -> remove(entity, now)
            }
        }
        if (segments[3] != kind.subPath || segments.size > 5) notFound(path)
        if (segments.size == 4) {
            return when {
                kind == Kind.STREAM && method == HttpMethod.POST -> publish(entity, body)
                kind == Kind.LIST && method == HttpMethod.POST -> addListItem(entity, body, now)
                kind != Kind.STREAM && method == HttpMethod.GET -> page(entity, params)
                else -> notAllowed()
            }
        }
        if (kind == Kind.STREAM) notFound(path)
        return itemRequest(entity, entity.itemId(segments[4]), method, body, now)
    }

    /** Drops what has expired and tells its subscribers, as a removal does. */
    private fun purgeExpired(now: Instant) {
        fun Instant?.passed() = this != null && this <= now
        entities.values.filter { it.dateExpires.passed() }.forEach { remove(it, now) }
        entities.values.forEach { entity ->
            entity.items.values.filter { it.dateExpires.passed() }.forEach {
                entity.items.remove(it.id)
                itemChanged(entity, it, "${entity.kind.objectType}_item_removed", now, 200)
            }
        }
    }

    /** Purges at [expires] too, so that an expiry is told without waiting for a request. */
    private fun purgeAt(expires: Instant) = expiryTimer.schedule(timerTask {
        synchronized(lock) { purgeExpired(now()) }
        flush()
    }, Date(expires.toEpochMilliseconds()))

    private fun create(kind: Kind, body: JsonObject, now: Instant): HttpResponse {
        val uniqueName = body["unique_name"]?.jsonPrimitive?.contentOrNull
        if (uniqueName != null && entities.values.any { it.kind == kind && it.uniqueName == uniqueName }) {
            throw Failure(409, 54301, "Unique name already exists: $uniqueName")
        }
        val entity = Entity(kind, kind.sidPrefix + newHex(), uniqueName, now)
        entity.data = body.data() ?: entity.data
        entity.dateExpires = body.expiry(null, now)
        entities[entity.sid] = entity
        return respond(201, render(entity))
    }

    private fun update(entity: Entity, body: JsonObject, now: Instant): HttpResponse {
        entity.dateExpires = body.expiry(entity.dateExpires, now)
        if (entity.kind == Kind.DOCUMENT) {
            body.data()?.let { entity.data = it }
            entity.change(now)
            entity.emit("document_updated", render(entity))
        }
        return respond(200, render(entity))
    }

    private fun remove(entity: Entity, now: Instant): HttpResponse {
        if (entity.kind != Kind.STREAM) entity.change(now)
        entity.emit("${entity.kind.objectType}_removed", render(entity))
        entities.remove(entity.sid)
        subscribers.remove(entity.sid)
        return respond(204, null)
    }

    private fun publish(stream: Entity, body: JsonObject): HttpResponse {
        val message = buildJsonObject {
            put("sid", "TZ" + newHex())
            put("data", body.data() ?: badRequest("data is required"))
        }
        stream.emit("stream_message_published", message)
        return respond(201, buildJsonObject { put("sid", message.getValue("sid")) })
    }

    private fun addListItem(list: Entity, body: JsonObject, now: Instant): HttpResponse {
        val item = Item(list.nextIndex++, now, body.data() ?: badRequest("data is required"), body.expiry(null, now))
        list.items[item.id] = item
        return itemChanged(list, item, "list_item_added", now, 201)
    }

    private fun itemRequest(entity: Entity, id: Any, method: HttpMethod, body: JsonObject, now: Instant): HttpResponse {
        val item = entity.items[id]
        val type = entity.kind.objectType
        return when {
            method == HttpMethod.GET -> respond(200, render(entity, item ?: notFound("item $id")))
            method == HttpMethod.DELETE -> {
                entity.items.remove(id) ?: notFound("item $id")
                itemChanged(entity, item!!, "${type}_item_removed", now, 200)
            }
            item != null -> {
                body.data()?.let { item.data = it }
                item.dateExpires = body.expiry(item.dateExpires, now)
                item.revision++
                itemChanged(entity, item, "${type}_item_updated", now, 200)
            }
            entity.kind == Kind.MAP -> {
                val created = Item(id, now, body.data() ?: badRequest("data is required"), body.expiry(null, now))
                entity.items[id] = created
                itemChanged(entity, created, "map_item_added", now, 201)
            }
            else -> notFound("item $id")
        }
    }

    private fun itemChanged(entity: Entity, item: Item, eventType: String, now: Instant, status: Int): HttpResponse {
        entity.change(now)
        item.dateUpdated = now
        item.lastEventId = entity.lastEventId
        val rendered = render(entity, item)
        entity.emit(eventType, rendered)
        return respond(status, rendered)
    }

    private fun page(entity: Entity, params: Map<String, String>): HttpResponse {
        val token = params["page_token"]?.let {
            runCatching { String(Base64.getUrlDecoder().decode(it)) }.getOrNull()?.takeIf { t -> t.length >= 2 }
                ?: badRequest("Invalid page token")
        }
        val descending = (token?.get(0)?.let { if (it == 'd') "desc" else "asc" } ?: params["order"]) == "desc"
        val backward = token?.get(1) == 'p'
        val size = params["page_size"]?.toIntOrNull()?.takeIf { it > 0 } ?: DEFAULT_PAGE_SIZE
        val ordered = entity.items.values.toList().let { if (descending) it.reversed() else it }
        val anchor = (token?.substring(2) ?: params["from"])?.let { entity.itemId(it) }
        // index of the first item at or after the anchor in the page order
        val first = if (anchor == null) 0 else ordered.indexOfFirst {
            entity.items.comparator().compare(it.id, anchor).let { c -> if (descending) c <= 0 else c >= 0 }
        }.let { if (it < 0) ordered.size else it }
        val start = if (backward) maxOf(0, first - size) else first
        val end = if (backward) first else minOf(ordered.size, first + size)
        fun token(direction: Char, at: Any) = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("${if (descending) 'd' else 'a'}$direction$at".toByteArray())
        return respond(200, buildJsonObject {
            putJsonArray("items") { ordered.subList(start, end).forEach { add(render(entity, it)) } }
            putJsonObject("meta") {
                if (end < ordered.size) put("next_token", token('n', ordered[end].id))
                // a page past the last item goes back from its anchor
                if (start > 0) put("previous_token", token('p', ordered.getOrNull(start)?.id ?: anchor!!))
            }
        })
    }

    private fun subscribe(connection: TwilsockConnection, body: JsonObject): HttpResponse {
        val correlationId = body["correlation_id"]?.jsonPrimitive?.longOrNull ?: badRequest("correlation_id is required")
        val cancel = body["action"]?.jsonPrimitive?.contentOrNull == "cancel"
        val requests = runCatching { body.getValue("requests").jsonArray.map { it.jsonObject } }
            .getOrElse { badRequest("requests are required") }
        val done = mutableListOf<JsonObject>()
        val failed = mutableListOf<JsonObject>()
        val replays = mutableListOf<String>()
        for (request in requests) {
            val sid = request["object_sid"]?.jsonPrimitive?.contentOrNull ?: badRequest("object_sid is required")
            val objectType = request["object_type"] ?: JsonPrimitive(null as String?)
            val entity = entities[sid]
            when {
                cancel -> {
                    subscribers[sid]?.remove(connection)
                    done += buildJsonObject { put("object_sid", sid); put("object_type", objectType) }
                }
                entity == null -> failed += buildJsonObject {
                    put("object_sid", sid)
                    put("object_type", objectType)
                    putJsonObject("error") { put("status", 404); put("code", 54100); put("message", "$sid not found") }
                }
                else -> {
                    subscribers.getOrPut(sid) { mutableSetOf() }.add(connection)
                    done += buildJsonObject {
                        put("object_sid", sid)
                        put("object_type", objectType)
                        if (entity.kind != Kind.STREAM) put("last_event_id", entity.lastEventId)
                        put("replay_status", "completed")
                    }
                    val from = request["last_event_id"]?.jsonPrimitive?.longOrNull
                    if (from != null) entity.history.filter { it.first > from }.forEach { replays += it.second }
                }
            }
        }
        fun send(eventType: String, events: List<JsonObject>) {
            if (events.isEmpty()) return
            outbox.addLast(connection to buildJsonObject {
                put("event_type", eventType)
                put("correlation_id", correlationId)
                putJsonArray("events") { events.forEach { add(it) } }
            }.toString())
        }
        send(if (cancel) "subscription_canceled" else "subscription_established", done)
        replays.forEach { outbox.addLast(connection to it) }
        send("subscription_failed", failed)
        return respond(202, JsonObject(emptyMap()))
    }

    private fun configuration(base: String) = buildJsonObject {
        val v3 = "$base/v3"
        putJsonObject("links") {
            put("subscriptions", "$v3/Subscriptions")
            put("documents", "$v3/Documents")
            put("document", "$v3/Documents/{id}")
            put("maps", "$v3/Maps")
            put("map", "$v3/Maps/{id}")
            put("map_items", "$v3/Maps/{id}/Items")
            put("map_item", "$v3/Maps/{id}/Items/{key}")
            put("lists", "$v3/Lists")
            put("list", "$v3/Lists/{id}")
            put("list_items", "$v3/Lists/{id}/Items")
            put("list_item", "$v3/Lists/{id}/Items/{index}")
            put("streams", "$v3/Streams")
            put("stream", "$v3/Streams/{id}")
            put("stream_messages", "$v3/Streams/{id}/Messages")
            put("insights_items", "$v3/Insights/Items")
        }
    }

    private fun render(entity: Entity) = buildJsonObject {
        put("sid", entity.sid)
        entity.uniqueName?.let { put("unique_name", it) }
        if (entity.kind != Kind.STREAM) {
            put("date_created", entity.dateCreated.toString())
            put("date_updated", entity.dateUpdated.toString())
        }
        entity.dateExpires?.let { put("date_expires", it.toString()) }
        if (entity.kind != Kind.STREAM) {
            put("revision", entity.revision.toString(16))
            put("last_event_id", entity.lastEventId)
        }
        if (entity.kind == Kind.DOCUMENT) put("data", entity.data)
    }

    private fun render(entity: Entity, item: Item) = buildJsonObject {
        if (entity.kind == Kind.LIST) {
            put("index", item.id as Long)
            put("list_sid", entity.sid)
        } else {
            put("key", item.id as String)
            put("map_sid", entity.sid)
        }
        put("date_created", item.dateCreated.toString())
        put("date_updated", item.dateUpdated.toString())
        item.dateExpires?.let { put("date_expires", it.toString()) }
        put("revision", item.revision.toString(16))
        put("last_event_id", item.lastEventId)
        put("data", item.data)
    }

    private fun Entity.change(now: Instant) {
        lastEventId++
        revision++
        dateUpdated = now
    }

    /** Records the event of a change and queues it for every connection subscribed to the entity. */
    private fun Entity.emit(eventType: String, changed: JsonObject) {
        val withId = kind != Kind.STREAM
        val event = JsonObject(changed + ("object_sid" to JsonPrimitive(sid)) +
            (if (withId) mapOf("id" to JsonPrimitive(lastEventId)) else emptyMap()))
        val message = buildJsonObject {
            put("event_type", eventType)
            put("event", event)
        }.toString()
        if (withId) {
            history.addLast(lastEventId to message)
            if (history.size > HISTORY_SIZE) history.removeFirst()
        }
        subscribers[sid]?.forEach { outbox.addLast(it to message) }
    }

    private fun Entity.itemId(id: String): Any =
        if (kind == Kind.LIST) id.toLongOrNull() ?: badRequest("Invalid index: $id") else id

    private fun JsonObject.data(): JsonObject? = this["data"]?.let { it as? JsonObject ?: badRequest("data must be an object") }

    /** The expiry after a request: unchanged without "ttl", none for ttl 0. */
    private fun JsonObject.expiry(current: Instant?, now: Instant): Instant? {
        val ttl = this["ttl"] ?: return current
        val seconds = ttl.jsonPrimitive.longOrNull?.takeIf { it >= 0 } ?: badRequest("Invalid ttl: $ttl")
        return if (seconds == 0L) null else (now + seconds.seconds).also(::purgeAt)
    }

    private fun parseBody(payload: String): JsonObject =
        if (payload.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(payload).jsonObject }.getOrElse { badRequest("Invalid JSON body") }

    /** The time to the millisecond, as dates are told. */
    private fun now() = Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds())

    private fun newHex() = UUID.randomUUID().toString().replace("-", "")

    private fun respond(status: Int, body: JsonObject?) = HttpResponse(statusCode = status, payload = body?.toString() ?: "")

    private fun notFound(what: String): Nothing = throw Failure(404, 54100, "Not found: $what")

    private fun badRequest(message: String): Nothing = throw Failure(400, 54007, message)

    private fun notAllowed(): Nothing = throw Failure(405, 54008, "Method not allowed")
}
