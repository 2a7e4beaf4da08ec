/*
 * Posts new list item data, with an optional TTL, to a list's items URL and returns the created
 * item, always decoded as a list item.
 */
package com.twilio.sync.operations

import com.twilio.sync.utils.CollectionItemData
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Appends an item to a list; the service gives it the next index.
 */
internal class ListItemAddOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val listItemsUrl: String,
    private val data: JsonObject,
    private val ttl: Duration?
) : BaseCommand<CollectionItemData>(coroutineScope, config) {

    override suspend fun makeRequest(twilsock: Twilsock): CollectionItemData {
        // data is always in the body and ttl only when non-null, so a null ttl gives a body of
        // just {"data":{...}}.
        val body = buildJsonObject {
            put("data", data)
            ttl?.let { putTtl(it) }
        }
        val request = HttpRequest(
            url = listItemsUrl,
            method = HttpMethod.POST,
            headers = generateHeaders(),
            timeout = config.httpTimeout,
            payload = body.toString()
        )
        // Only lists are handled here, so the reply is read as ListItemDataResponse and its index
        // becomes the item id.
        return twilsock.sendRequest(request).parseResponse<ListItemDataResponse>().toCollectionItemData()
    }
}
