package com.twilio.sync.operations

import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest

import kotlinx.coroutines.CoroutineScope

/**
 * Scope and config are handed to BaseCommand; config also supplies the HTTP timeout for the
 * request.
 */
internal class CollectionRemoveOperation(
    private val coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val collectionUrl: String
) : BaseCommand<Unit>(coroutineScope, config) {
    override suspend fun makeRequest(twilsock: Twilsock): Unit {
        // DELETE on the collection URL removes the whole list or map
        val request = HttpRequest(
            collectionUrl,
            HttpMethod.DELETE,
            generateHeaders(),
            config.httpTimeout
        )
        val response = twilsock.sendRequest(request)
        // The result type is Unit, so callers learn only that the delete finished, never any data
        // about the removed collection.
        return response.parseResponse<Unit>()
    }
}
