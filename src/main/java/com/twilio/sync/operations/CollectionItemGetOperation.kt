/*
 * Fetches one list or map item with a GET on its item URL and converts the reply to
 * CollectionItemData, decoding it as a list item or a map item depending on [collectionType].
 */
package com.twilio.sync.operations

import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionType
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest

import kotlinx.coroutines.CoroutineScope

internal class CollectionItemGetOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val collectionType: CollectionType,
    private val itemUrl: String
) : BaseCommand<CollectionItemData>(coroutineScope, config) {

    override suspend fun makeRequest(twilsock: Twilsock): CollectionItemData {
        val request = HttpRequest(
            url = itemUrl,
            method = HttpMethod.GET,
            headers = generateHeaders(),
            timeout = config.httpTimeout
        )
        val response = twilsock.sendRequest(request)
        // The reply differs by type (an index and list_sid, or a key and map_sid), so the decoder
        // must match the collection. The when has no else, so a new CollectionType will not
        // compile here until it is handled.
        return when (collectionType) {
            CollectionType.List -> response.parseResponse<ListItemDataResponse>().toCollectionItemData()
            CollectionType.Map -> response.parseResponse<MapItemDataResponse>().toCollectionItemData()
        }
    }
}
