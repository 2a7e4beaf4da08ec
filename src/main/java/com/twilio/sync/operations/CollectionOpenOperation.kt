/*
 * Reads a list's or map's metadata with a GET on its URL, decodes it as CollectionMetadataResponse
 * and tags it with [collectionType].
 */
package com.twilio.sync.operations

import com.twilio.sync.utils.CollectionMetadata
import com.twilio.sync.utils.CollectionType
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest

import kotlinx.coroutines.CoroutineScope

internal class CollectionOpenOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val collectionType: CollectionType,
    private val collectionUrl: String
) : BaseCommand<CollectionMetadata>(coroutineScope, config) {

    override suspend fun makeRequest(twilsock: Twilsock): CollectionMetadata {
        val request = HttpRequest(
            url = collectionUrl,
            method = HttpMethod.GET,
            headers = generateHeaders(),
            timeout = config.httpTimeout
        )
        // Lists and maps share one metadata shape, so only the returned type tag differs. No item
        // data is fetched here.
        val response = twilsock.sendRequest(request).parseResponse<CollectionMetadataResponse>()
        return response.toCollectionMetadata(collectionType)
    }
}
