/*
 * Sends an HTTP DELETE over Twilsock for one list or map item and returns the removed item as
 * CollectionItemData. The collectionType branch only chooses the response type the body is parsed
 * into, and the request is built the same way in both branches. In each case the returned item has
 * its JSON payload replaced by an empty object.
 */
package com.twilio.sync.operations

import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionType
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest
import com.twilio.util.emptyJsonObject

import kotlinx.coroutines.CoroutineScope

internal class CollectionItemRemoveOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val collectionType: CollectionType,
    private val url: String
) : BaseCommand<CollectionItemData>(coroutineScope, config) {

    /**
     * No exception from sending or parsing is caught here, so it goes straight to the caller.
     */
    override suspend fun makeRequest(twilsock: Twilsock): CollectionItemData {
        // This is a when expression with no else branch, so it must cover every CollectionType,
        // and a new type needs its own branch.
        return when (collectionType) {
            CollectionType.List -> {
                // The timeout comes from the shared config, and headers are produced by
                // generateHeaders for each request.
                val request = HttpRequest(
                    url = url,
                    method = HttpMethod.DELETE,
                    headers = generateHeaders(),
                    timeout = config.httpTimeout
                )
                val removed = twilsock.sendRequest(request).parseResponse<ListItemDataResponse>()
                // The removed item is reported without its data
                removed.copy(jsonObject = emptyJsonObject()).toCollectionItemData()
            }
            CollectionType.Map -> {
                val request = HttpRequest(
                    url = url,
                    method = HttpMethod.DELETE,
                    headers = generateHeaders(),
                    timeout = config.httpTimeout
                )
                // Map items are parsed as MapItemDataResponse and have their data cleared in the
                // same way as list items.
                val removed = twilsock.sendRequest(request).parseResponse<MapItemDataResponse>()
                removed.copy(jsonObject = emptyJsonObject()).toCollectionItemData()
            }
        }
    }
}
