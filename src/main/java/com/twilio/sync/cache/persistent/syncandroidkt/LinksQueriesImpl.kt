/*
 * Reads and writes the links row, whose string columns each hold a link for one kind of sync
 * object. get builds a Query that maps a cursor row to the caller's type. upsert writes the row
 * and then notifies the queries kept in the shared get list, so observers re-run against the new
 * values.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import com.twilio.sync.sqldelight.cache.persistent.Links
import com.twilio.sync.sqldelight.cache.persistent.LinksQueries

internal class LinksQueriesImpl(
  private val database: SyncDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), LinksQueries {
  /**
   * Holds the live Query objects created by get. The copy-on-write list lets listeners be added
   * while notifyQueries walks it.
   */
  internal val get: MutableList<Query<*>> = copyOnWriteList()

  /**
   * The SQL reads only the row with id 0. All sixteen columns are forced non-null, so a NULL in
   * any of them throws NullPointerException when the row is mapped.
   */
  override fun <T : Any> get(mapper: (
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
  ) -> T): Query<T> = Query(-570960355, get, driver, "Links.sq", "get", "SELECT * FROM links WHERE id = 0") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15)!!
    )
  }

  /**
   * The default mapping passes the sixteen columns, in order, straight into the Links constructor.
   */
  override fun get(): Query<Links> = get { id, subscriptions, documents, document, maps, map,
      map_items, map_item, lists, list, list_items, list_item, streams, stream, stream_messages,
      insights_items
  ->
    Links(id, subscriptions, documents, document, maps, map, map_items, map_item, lists, list,
        list_items, list_item, streams, stream, stream_messages, insights_items)
  }

  /**
   * INSERT OR REPLACE lets a row that clashes with an existing key replace it instead of failing.
   * Because get reads only id 0, a Links with any other id is stored but never returned by get.
   */
  override fun upsert(links: Links) {
    driver.execute(-998405880,
        "INSERT OR REPLACE INTO links VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 16) {
          bindLong(1, links.id)
          bindString(2, links.subscriptions)
          bindString(3, links.documents)
          bindString(4, links.document)
          bindString(5, links.maps)
          bindString(6, links.map)
          bindString(7, links.mapItems)
          bindString(8, links.mapItem)
          bindString(9, links.lists)
          bindString(10, links.list)
          bindString(11, links.listItems)
          bindString(12, links.listItem)
          bindString(13, links.streams)
          bindString(14, links.stream)
          bindString(15, links.streamMessages)
          bindString(16, links.insightsItems)
        }
    // Notifying after the write makes queries from get execute again and see the new values.
    // Without it, observers would keep their stale results.
    notifyQueries(-998405880) { database.linksQueries.get }
  }
}
