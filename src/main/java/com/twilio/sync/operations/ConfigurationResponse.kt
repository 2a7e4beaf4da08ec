/*
 * Decodes the service's configuration reply, of which this class reads only the links block, and
 * turns that block into the Links row that the repository builds its request URLs from.
 */
package com.twilio.sync.operations

import com.twilio.sync.sqldelight.cache.persistent.Links
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigurationResponse(
    @SerialName("links") val links: LinksResponse
)

/**
 * The service's URL templates. [toLinks] gives the single cached row, id 0.
 */
@Serializable
internal data class LinksResponse(
    @SerialName("subscriptions") val subscriptions: String,
    @SerialName("documents") val documents: String,
    @SerialName("document") val document: String,
    @SerialName("maps") val maps: String,
    @SerialName("map") val map: String,
    @SerialName("map_items") val mapItems: String,
    @SerialName("map_item") val mapItem: String,
    @SerialName("lists") val lists: String,
    @SerialName("list") val list: String,
    @SerialName("list_items") val listItems: String,
    @SerialName("list_item") val listItem: String,
    @SerialName("streams") val streams: String,
    @SerialName("stream") val stream: String,
    @SerialName("stream_messages") val streamMessages: String,
    @SerialName("insights_items") val insightsItems: String
) {
    /**
     * Each template is copied unchanged, so placeholders such as {id}, {index} and {key} remain.
     * The repository's withId and itemUrl fill them for each request; for example, a list template
     * with {id} yields one URL per list sid or unique name.
     */
    fun toLinks() = Links(
        id = 0,
        subscriptions = subscriptions,
        documents = documents,
        document = document,
        maps = maps,
        map = map,
        mapItems = mapItems,
        mapItem = mapItem,
        lists = lists,
        list = list,
        listItems = listItems,
        listItem = listItem,
        streams = streams,
        stream = stream,
        streamMessages = streamMessages,
        insightsItems = insightsItems
    )
}
