/*
 * Reads and writes cached map items in the mapItemCacheData table through a SqlDelight driver,
 * looking up one item by map sid and key, or the item just after or before a key. Each select
 * builds a private Query subclass whose execute runs the SQL, and the Query is tied to one of
 * three listener lists. Both writes run their statement and then notify all three lists, so live
 * queries of every kind re-run after any change. Stored columns are turned back into typed values
 * through the adapters on the database object.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import com.twilio.sync.sqldelight.cache.persistent.MapItemCacheData
import com.twilio.sync.sqldelight.cache.persistent.MapItemDataQueries
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

internal class MapItemDataQueriesImpl(
  val database: SyncDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), MapItemDataQueries {
  /**
   * Each list holds the live Query objects of one select kind; Query's constructor receives it,
   * and notifyQueries gets these lists back to re-run their queries.
   */
  internal val selectOne: MutableList<Query<*>> = copyOnWriteList()

  internal val selectNext: MutableList<Query<*>> = copyOnWriteList()

  internal val selectPrev: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Decoding of each row is handed to the closure built from the caller's mapper and this
   * instance.
   */
  override fun <T : Any> selectOne(
    mapSid: String,
    key: String,
    mapper: (
      mapSid: String,
      key: String,
      dateCreated: Instant,
      dateUpdated: Instant,
      dateExpires: Instant?,
      revision: String,
      lastEventId: Long,
      itemData: JsonObject,
      isLeftBound: Boolean,
      isRightBound: Boolean,
      isRemoved: Boolean
    ) -> T
  ): Query<T> = SelectOneQuery(mapSid, key, MapItemDataQueriesImplSelectOneClosure(mapper, this))

  /**
   * Default overload that maps each row into a MapItemCacheData.
   */
  override fun selectOne(mapSid: String, key: String): Query<MapItemCacheData> = selectOne(mapSid, key, MapItemDataQueriesImplSelectOneClosure2)

  override fun <T : Any> selectNext(
    mapSid: String,
    key: String,
    mapper: (
      mapSid: String,
      key: String,
      dateCreated: Instant,
      dateUpdated: Instant,
      dateExpires: Instant?,
      revision: String,
      lastEventId: Long,
      itemData: JsonObject,
      isLeftBound: Boolean,
      isRightBound: Boolean,
      isRemoved: Boolean
    ) -> T
  ): Query<T> = SelectNextQuery(mapSid, key) { cursor ->
    mapper(
      cursor.getString(0)!!, 
      cursor.getString(1)!!, 
      database.mapItemCacheDataAdapter.dateCreatedAdapter.decode(cursor.getLong(2)!!), 
      database.mapItemCacheDataAdapter.dateUpdatedAdapter.decode(cursor.getLong(3)!!), 
      cursor.getLong(4)?.let { database.mapItemCacheDataAdapter.dateExpiresAdapter.decode(it) }, 
      cursor.getString(5)!!, 
      cursor.getLong(6)!!, 
      database.mapItemCacheDataAdapter.itemDataAdapter.decode(cursor.getString(7)!!), 
      cursor.getLong(8)!! == 1L, 
      cursor.getLong(9)!! == 1L, 
      cursor.getLong(10)!! == 1L
    )
  }

  /**
   * The constructor reference works as the mapper because its parameters follow the same order as
   * the mapper's.
   */
  override fun selectNext(mapSid: String, key: String): Query<MapItemCacheData> = selectNext(mapSid, key, ::MapItemCacheData)

  override fun <T : Any> selectPrev(
    mapSid: String,
    key: String,
    mapper: (
      mapSid: String,
      key: String,
      dateCreated: Instant,
      dateUpdated: Instant,
      dateExpires: Instant?,
      revision: String,
      lastEventId: Long,
      itemData: JsonObject,
      isLeftBound: Boolean,
      isRightBound: Boolean,
      isRemoved: Boolean
    ) -> T
  ): Query<T> = SelectPrevQuery(mapSid, key, MapItemDataQueriesImplSelectPrevClosure(mapper, this))

  override fun selectPrev(mapSid: String, key: String): Query<MapItemCacheData> = selectPrev(mapSid, key, MapItemDataQueriesImplSelectPrevClosure2)

  override fun upsert(mapItemCacheData: MapItemCacheData) {
    // The 11 placeholders fill all table columns in order, and the closure binds them from
    // mapItemCacheData. A row that conflicts with a uniqueness constraint is replaced rather than
    // rejected.
    driver.execute(433073832, """INSERT OR REPLACE INTO mapItemCacheData VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 11, MapItemDataQueriesImplUpsertClosure(mapItemCacheData, this))
    // All three lists are notified because a new or changed key can also change which item counts
    // as next or previous for other keys.
    notifyQueries(433073832) {
        database.mapItemDataQueries.selectOne +
        database.mapItemDataQueries.selectNext +
        database.mapItemDataQueries.selectPrev
    }
  }

  override fun deleteAllByMapSid(mapSid: String) {
    // Removes every item of one map. The listeners are still notified when no row matches.
    driver.execute(1078495238, """DELETE FROM mapItemCacheData WHERE mapSid = ?""", 1) {
      bindString(1, mapSid)
    }
    notifyQueries(1078495238) {
        database.mapItemDataQueries.selectOne +
        database.mapItemDataQueries.selectNext +
        database.mapItemDataQueries.selectPrev
    }
  }

  private inner class SelectOneQuery<out T : Any>(
    val mapSid: String,
    val key: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectOne, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(-686695503, """SELECT * FROM mapItemCacheData WHERE mapSid = ? AND key = ?""", 2) {
          bindString(1, mapSid)
          bindString(2, key)
        }

    override fun toString(): String = "MapItemData.sq:selectOne"
  }

  private inner class SelectNextQuery<out T : Any>(
    val mapSid: String,
    val key: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectNext, mapper) {
    /**
     * Strict greater-than, ascending order and LIMIT 1 give the nearest following key. For
     * example, with keys a, c and e and key c, this returns e, and with key e it returns no row.
     */
    override fun execute(): SqlCursor = driver.executeQuery(187238152, """SELECT * FROM mapItemCacheData WHERE mapSid = ? AND key > ? ORDER BY key ASC LIMIT 1""", 2) {
          bindString(1, mapSid)
          bindString(2, key)
        }

    override fun toString(): String = "MapItemData.sq:selectNext"
  }

  private inner class SelectPrevQuery<out T : Any>(
    val mapSid: String,
    val key: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectPrev, mapper) {
    /**
     * The mirror of selectNext: with keys a, c and e and key c, descending order and LIMIT 1
     * return a, and with key a there is no row.
     */
    override fun execute(): SqlCursor = driver.executeQuery(187309640, """SELECT * FROM mapItemCacheData WHERE mapSid = ? AND key < ? ORDER BY key DESC LIMIT 1""", 2) {
          bindString(1, mapSid)
          bindString(2, key)
        }

    override fun toString(): String = "MapItemData.sq:selectPrev"
  }
}
