/*
 * Posts a body holding only the TTL to a list or map URL and returns the reply's metadata, tagged
 * with [collectionType].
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

/**
 * Sets the TTL of a list or a map.
 */
internal class CollectionUpdateMetadataOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val collectionType: CollectionType,
    private val collectionUrl: String,
    private val ttl: Duration
) : BaseCommand<CollectionMetadata>(coroutineScope, config) {

    override suspend fun makeRequest(twilsock: Twilsock): CollectionMetadata {
        // Only "ttl" is sent, in whole seconds. 90 minutes becomes 5400, 1.5 seconds is cut to 1,
        // and Duration.INFINITE becomes 0.
        val body = buildJsonObject {
            putTtl(ttl)
        }
        val request = HttpRequest(
            url = collectionUrl,
            method = HttpMethod.POST,
            headers = generateHeaders(),
            timeout = config.httpTimeout,
            payload = body.toString()
        )
        // The reply carries the collection's dates after the change, including date_expires, and
        // is decoded like an open's reply.
        val response = twilsock.sendRequest(request).parseResponse<CollectionMetadataResponse>()
        return response.toCollectionMetadata(collectionType)
    }
}
