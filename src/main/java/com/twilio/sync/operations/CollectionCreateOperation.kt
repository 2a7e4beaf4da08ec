/*
 * Creates a list or map with a single POST to collectionsUrl, sending the optional unique name and
 * the TTL as a JSON body. The response is parsed as CollectionMetadataResponse and turned into
 * CollectionMetadata tagged with collectionType. The URL, headers and timeout come from the
 * constructor and config; the request goes through the Twilsock instance passed to makeRequest.
 */
package com.twilio.sync.operations

import com.twilio.sync.utils.CollectionMetadata
import com.twilio.sync.utils.CollectionType
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Creates a list or a map: [collectionsUrl] is the plural link of [collectionType].
 */
internal class CollectionCreateOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val collectionType: CollectionType,
    private val collectionsUrl: String,
    private val uniqueName: String?,
    private val ttl: Duration
) : BaseCommand<CollectionMetadata>(coroutineScope, config) {

    override suspend fun makeRequest(twilsock: Twilsock): CollectionMetadata {
        val body = buildJsonObject {
            // A null uniqueName leaves the key out of the body entirely.
            uniqueName?.let { put("unique_name", it) }
            putTtl(ttl)
        }
        // The headers come from the base command, and the timeout is config.httpTimeout.
        val request = HttpRequest(
            url = collectionsUrl,
            method = HttpMethod.POST,
            headers = generateHeaders(),
            timeout = config.httpTimeout,
            payload = body.toString()
        )
        // A response that does not parse fails this call; the metadata is only built from a parsed
        // response.
        val response = twilsock.sendRequest(request).parseResponse<CollectionMetadataResponse>()
        return response.toCollectionMetadata(collectionType)
    }
}
