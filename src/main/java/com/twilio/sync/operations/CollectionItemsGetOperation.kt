/*
 * Builds the query string for one page of a list's or map's items, sends it as a GET and converts
 * each item of the reply, keeping the reply's page tokens in a CollectionItemsPage. The
 * repository's queryCollectionItems passes a null [from] whenever it passes a [pageToken].
 */
package com.twilio.sync.operations

import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.CollectionType
import com.twilio.sync.utils.QueryOrder
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.BaseCommand
import com.twilio.twilsock.commands.CommandsConfig
import com.twilio.twilsock.util.HttpMethod
import com.twilio.twilsock.util.HttpRequest

import io.ktor.http.encodeURLParameter

import kotlinx.coroutines.CoroutineScope

/**
 * Requests a page of items from [itemsUrl] (the items link of a list or a map), starting at [from]
 * (inclusive; the first item in [order] when null). A [pageToken] from a previous page selects that
 * page instead.
 */
internal class CollectionItemsGetOperation(
    coroutineScope: CoroutineScope,
    private val config: CommandsConfig,
    private val collectionType: CollectionType,
    private val itemsUrl: String,
    private val from: CollectionItemId?,
    private val order: QueryOrder,
    private val pageSize: Int,
    private val pageToken: String? = null
) : BaseCommand<CollectionItemsPage>(coroutineScope, config) {

    override suspend fun makeRequest(twilsock: Twilsock): CollectionItemsPage {
        // The parts are joined with '&'. For a list from index 5, descending, 20 per page and no
        // token, the URL ends in ?from=5&order=desc&page_size=20. A map key is URL-encoded, so "a
        // b" is sent as a%20b.
        val query = buildList {
            from?.let { add("from=" + it.id.toString().encodeURLParameter()) }
            // Any order other than Ascending is sent as desc.
            add("order=" + if (order == QueryOrder.Ascending) "asc" else "desc")
            add("page_size=$pageSize")
            pageToken?.let { add("page_token=" + it.encodeURLParameter()) }
        }
        val request = HttpRequest(
            url = itemsUrl + "?" + query.joinToString("&"),
            method = HttpMethod.GET,
            headers = generateHeaders(),
            timeout = config.httpTimeout
        )
        val response = twilsock.sendRequest(request)
        return when (collectionType) {
            CollectionType.List -> response.parseResponse<ListItemsDataResponse>()
                .let { page -> page(page.items.map { it.toCollectionItemData() }, page.meta) }
            CollectionType.Map -> response.parseResponse<MapItemsDataResponse>()
                .let { page -> page(page.items.map { it.toCollectionItemData() }, page.meta) }
        }
    }

    /**
     * List and map replies share the same meta block, so this one helper builds the page for both.
     */
    private fun page(items: List<CollectionItemData>, meta: CollectionItemMetadataResponse) =
        CollectionItemsPage(items, meta.nextToken, meta.prevToken)
}
