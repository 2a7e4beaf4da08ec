/*
 * Deletes a document: makeRequest sends a DELETE for documentUrl through Twilsock with the
 * generated headers and config.httpTimeout, and the command's result type is Unit.
 */
package com.twilio.sync.operations

import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest

import kotlinx.coroutines.CoroutineScope

internal class DocumentRemoveOperation(
    private val coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val documentUrl: String
) : BaseCommand<Unit>(coroutineScope, config) {

    override suspend fun makeRequest(twilsock: Twilsock) {
        val response = twilsock.sendRequest(
            HttpRequest(
                url = documentUrl,
                method = HttpMethod.DELETE,
                headers = generateHeaders(),
                timeout = config.httpTimeout
            )
        )

        // With Unit as the expected type, the reply still goes through the same parseResponse step
        // as the open operation rather than being dropped unread.
        return response.parseResponse()
    }
}
