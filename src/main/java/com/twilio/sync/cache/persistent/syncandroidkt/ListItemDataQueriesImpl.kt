/*
 * Reads and writes cached list items in the listItemCacheData table through a SqlDriver. Lookups
 * are by listSid and itemIndex: one for an exact index, one for the nearest higher index and one
 * for the nearest lower index. Each lookup returns a Query whose execute runs the SQL and whose
 * mapper turns cursor rows into caller values. Each query class registers in one of three listener
 * lists. Both write methods notify all three lists after the write, so observers of any lookup
 * re-run.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import com.twilio.sync.sqldelight.cache.persistent.ListItemCacheData
import com.twilio.sync.sqldelight.cache.persistent.ListItemDataQueries
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

internal class ListItemDataQueriesImpl(
  val database: SyncDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), ListItemDataQueries {
  /**
   * Listener list handed to every SelectOneQuery and notified by upsert and deleteAllByListSid;
   * the other two lists below work the same way for their queries.
   */
  internal val selectOne: MutableList<Query<*>> = copyOnWriteList()

  internal val selectNext: MutableList<Query<*>> = copyOnWriteList()

  internal val selectPrev: MutableList<Query<*>> = copyOnWriteList()

  override fun <T : Any> selectOne(
    listSid: String,
    itemIndex: Long,
    mapper: (
      listSid: String,
      itemIndex: Long,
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
  ): Query<T> = SelectOneQuery(listSid, itemIndex, ListItemDataQueriesImplSelectOneClosure(mapper, this))

  /**
   * Same lookup as above, but with a prebuilt mapper that yields ListItemCacheData rows.
   */
  override fun selectOne(listSid: String, itemIndex: Long): Query<ListItemCacheData> =
      selectOne(listSid, itemIndex, ListItemDataQueriesImplSelectOneClosure2)

  /**
   * Columns are read by position in table order, as SELECT * returns them. The !! calls throw if a
   * non-null column comes back null. A null dateExpires stays null without decoding. Booleans are
   * stored as longs, so only 1 gives true: a stored 0 or 2 both read as false.
   */
  override fun <T : Any> selectNext(
    listSid: String,
    itemIndex: Long,
    mapper: (
      listSid: String,
      itemIndex: Long,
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
  ): Query<T> = SelectNextQuery(listSid, itemIndex) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      database.listItemCacheDataAdapter.dateCreatedAdapter.decode(cursor.getLong(2)!!),
      database.listItemCacheDataAdapter.dateUpdatedAdapter.decode(cursor.getLong(3)!!),
      cursor.getLong(4)?.let { database.listItemCacheDataAdapter.dateExpiresAdapter.decode(it) },
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      database.listItemCacheDataAdapter.itemDataAdapter.decode(cursor.getString(7)!!),
      cursor.getLong(8)!! == 1L,
      cursor.getLong(9)!! == 1L,
      cursor.getLong(10)!! == 1L
    )
  }

  override fun selectNext(listSid: String, itemIndex: Long): Query<ListItemCacheData> =
      selectNext(listSid, itemIndex) { listSid_, itemIndex_, dateCreated, dateUpdated, dateExpires,
        revision, lastEventId, itemData, isLeftBound, isRightBound, isRemoved ->
    ListItemCacheData(
      listSid_,
      itemIndex_,
      dateCreated,
      dateUpdated,
      dateExpires,
      revision,
      lastEventId,
      itemData,
      isLeftBound,
      isRightBound,
      isRemoved
    )
  }

  override fun <T : Any> selectPrev(
    listSid: String,
    itemIndex: Long,
    mapper: (
      listSid: String,
      itemIndex: Long,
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
  ): Query<T> = SelectPrevQuery(listSid, itemIndex, ListItemDataQueriesImplSelectPrevClosure(mapper, this))

  override fun selectPrev(listSid: String, itemIndex: Long): Query<ListItemCacheData> =
      selectPrev(listSid, itemIndex, ListItemDataQueriesImplSelectPrevClosure2)

  /**
   * INSERT OR REPLACE inserts the row, or replaces any existing row that clashes with it on a
   * unique key of the table. The closure binds the 11 placeholders from listItemCacheData.
   */
  override fun upsert(listItemCacheData: ListItemCacheData) {
    driver.execute(-1_185_173_434, """INSERT OR REPLACE INTO listItemCacheData VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 11,
        ListItemDataQueriesImplUpsertClosure(listItemCacheData, this))
    // Notification comes after the write, so any re-run query sees the new row. The lists are
    // reached through database.listItemDataQueries rather than this instance's own fields.
    notifyQueries(-1_185_173_434) {
      database.listItemDataQueries.selectNext + database.listItemDataQueries.selectPrev +
          database.listItemDataQueries.selectOne
    }
  }

  /**
   * Removes every cached item of the list at once; an unknown listSid deletes nothing.
   */
  override fun deleteAllByListSid(listSid: String) {
    driver.execute(-2_081_293_254, """DELETE FROM listItemCacheData WHERE listSid = ?""", 1) {
      bindString(1, listSid)
    }
    // Listeners are notified even when no row was deleted.
    notifyQueries(-2_081_293_254) {
      database.listItemDataQueries.selectNext + database.listItemDataQueries.selectPrev +
          database.listItemDataQueries.selectOne
    }
  }

  private inner class SelectOneQuery<out T : Any>(
    val listSid: String,
    val itemIndex: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectOne, mapper) {
    /**
     * Matches on both key columns, so the cursor holds the row at exactly that index or is empty.
     */
    override fun execute(): SqlCursor = driver.executeQuery(1_116_900_691,
        """SELECT * FROM listItemCacheData WHERE listSid = ? AND itemIndex = ?""", 2) {
      bindString(1, listSid)
      bindLong(2, itemIndex)
    }

    override fun toString(): String = "ListItemData.sq:selectOne"
  }

  private inner class SelectNextQuery<out T : Any>(
    val listSid: String,
    val itemIndex: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectNext, mapper) {
    /**
     * Strictly greater, so the given item itself is skipped and gaps are crossed. For stored
     * indices 2, 5 and 9, itemIndex 5 yields 9, while itemIndex 9 yields an empty cursor.
     */
    override fun execute(): SqlCursor = driver.executeQuery(264_145_318,
        """SELECT * FROM listItemCacheData WHERE listSid = ? AND itemIndex > ? ORDER BY itemIndex ASC LIMIT 1""", 2) {
      bindString(1, listSid)
      bindLong(2, itemIndex)
    }

    override fun toString(): String = "ListItemData.sq:selectNext"
  }

  private inner class SelectPrevQuery<out T : Any>(
    val listSid: String,
    val itemIndex: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectPrev, mapper) {
    /**
     * Mirror of selectNext: descending order with LIMIT 1 picks the closest lower index. For
     * stored indices 2, 5 and 9, itemIndex 5 yields 2, and itemIndex 2 yields nothing.
     */
    override fun execute(): SqlCursor = driver.executeQuery(264_216_806,
        """SELECT * FROM listItemCacheData WHERE listSid = ? AND itemIndex < ? ORDER BY itemIndex DESC LIMIT 1""", 2) {
      bindString(1, listSid)
      bindLong(2, itemIndex)
    }

    /**
     * Text used to identify this query when it is printed, such as in logs.
     */
    override fun toString(): String = "ListItemData.sq:selectPrev"
  }
}
