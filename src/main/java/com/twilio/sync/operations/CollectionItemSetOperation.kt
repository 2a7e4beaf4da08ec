/*
 * Sends a POST with an item's new data and/or TTL to its item URL and converts the reply to
 * CollectionItemData, decoding it by [collectionType] as the item get does.
 */
package com.twilio.sync.operations

import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionType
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
 * Updates a list item or sets a map item (created when missing). A null [data] keeps the item's data
 * (a TTL change); a null [ttl] keeps its TTL.
 */
internal class CollectionItemSetOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val collectionType: CollectionType,
    private val itemUrl: String,
    private val data: JsonObject?,
    private val ttl: Duration?
) : BaseCommand<CollectionItemData>(coroutineScope, config) {

    override suspend fun makeRequest(twilsock: Twilsock): CollectionItemData {
        // Only the given parts go into the body. Data {"a":1} with a null ttl gives
        // {"data":{"a":1}}, a null data with a 60-second ttl gives {"ttl":60}, and both null give
        // {}.
        val body = buildJsonObject {
            data?.let { put("data", it) }
            ttl?.let { putTtl(it) }
        }
        val request = HttpRequest(
            url = itemUrl,
            method = HttpMethod.POST,
            headers = generateHeaders(),
            timeout = config.httpTimeout,
            payload = body.toString()
        )
        val response = twilsock.sendRequest(request)
        // The reply is read as the whole item, so callers get its data, revision and dates as they
        // are after the change.
        return when (collectionType) {
            CollectionType.List -> response.parseResponse<ListItemDataResponse>().toCollectionItemData()
            CollectionType.Map -> response.parseResponse<MapItemDataResponse>().toCollectionItemData()
        }
    }
}
