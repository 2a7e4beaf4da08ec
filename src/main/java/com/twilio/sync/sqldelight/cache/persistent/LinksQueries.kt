/*
 * Reads and writes stored link rows, each holding an id and fifteen named string columns; being a
 * Transacter, its calls can be grouped in one transaction.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface LinksQueries : Transacter {
  /**
   * The mapper receives each row's columns in this order and builds the caller's own type.
   */
  fun <T : Any> get(mapper: (
    id: Long,
    subscriptions: String,
    documents: String,
    document: String,
    maps: String,
    map: String,
    map_items: String,
    map_item: String,
    lists: String,
    list: String,
    list_items: String,
    list_item: String,
    streams: String,
    stream: String,
    stream_messages: String,
    insights_items: String
  ) -> T): Query<T>

  fun get(): Query<Links>

  /**
   * Writes the given Links row.
   */
  fun upsert(links: Links)
}
