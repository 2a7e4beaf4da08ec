/*
 * Holds one stored row of sixteen fields: a numeric id and fifteen strings, each named after a
 * resource kind and kept as a plain String.
 */
package com.twilio.sync.sqldelight.cache.persistent

data class Links(
  val id: Long,
  val subscriptions: String,
  val documents: String,
  val document: String,
  val maps: String,
  val map: String,
  val mapItems: String,
  val mapItem: String,
  val lists: String,
  val list: String,
  val listItems: String,
  val listItem: String,
  val streams: String,
  val stream: String,
  val streamMessages: String,
  val insightsItems: String
) {

  /**
   * trimMargin strips the indentation up to each bar, which leaves one field per line between the
   * brackets.
   */
  override fun toString(): String = """
  |Links [
  |  id: $id
  |  subscriptions: $subscriptions
  |  documents: $documents
  |  document: $document
  |  maps: $maps
  |  map: $map
  |  mapItems: $mapItems
  |  mapItem: $mapItem
  |  lists: $lists
  |  list: $list
  |  listItems: $listItems
  |  listItem: $listItem
  |  streams: $streams
  |  stream: $stream
  |  streamMessages: $streamMessages
  |  insightsItems: $insightsItems
  |]
  """.trimMargin()
}
