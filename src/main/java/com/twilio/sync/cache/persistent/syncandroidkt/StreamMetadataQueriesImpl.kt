/*
 * Runs the SQL for a stream cache metadata table through a SqlDriver and exposes reads as Query
 * objects. Each select hands its Query one of three listener lists. Each mutation executes its
 * statement and then calls notifyQueries with all three lists, so every listening query is told
 * the table changed. Rows map from the columns sid, uniqueName and dateExpires, and dateExpires is
 * stored as a Long and decoded through the database's adapter.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.StreamMetadataQueries
import kotlinx.datetime.Instant

internal class StreamMetadataQueriesImpl(
  internal val database: SyncDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), StreamMetadataQueries {
  /**
   * Query instances built on this list record themselves in it while they have listeners, and
   * mutations pass it to notifyQueries.
   */
  internal val selectCount: MutableList<Query<*>> = copyOnWriteList()

  internal val selectBySid: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByUniqueName: MutableList<Query<*>> = copyOnWriteList()

  public override fun selectCount(): Query<Long> = Query(-1657623800, selectCount, driver,
      "StreamMetadata.sq", "selectCount", "SELECT COUNT(*) FROM streamCacheMetadata",
      StreamMetadataQueriesImplSelectCountClosure)

  /**
   * Reads columns by position: 0 is sid, asserted non-null; 1 is uniqueName; 2 is dateExpires. A
   * null dateExpires is passed on as null and never reaches the adapter.
   */
  public override fun <T : Any> selectBySid(sid: String, mapper: (
    sid: String,
    uniqueName: String?,
    dateExpires: Instant?
  ) -> T): Query<T> = SelectBySidQuery(sid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2)?.let { database.streamCacheMetadataAdapter.dateExpiresAdapter.decode(it) }
    )
  }

  public override fun selectBySid(sid: String): Query<StreamCacheMetadata> = selectBySid(sid) {
      sid_, uniqueName, dateExpires ->
    StreamCacheMetadata(
      sid_,
      uniqueName,
      dateExpires
    )
  }

  /**
   * A null uniqueName matches rows whose uniqueName is null, because the query switches to IS
   * instead of =.
   */
  public override fun <T : Any> selectByUniqueName(uniqueName: String?, mapper: (
    sid: String,
    uniqueName: String?,
    dateExpires: Instant?
  ) -> T): Query<T> = SelectByUniqueNameQuery(uniqueName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2)?.let { database.streamCacheMetadataAdapter.dateExpiresAdapter.decode(it) }
    )
  }

  public override fun selectByUniqueName(uniqueName: String?): Query<StreamCacheMetadata> =
      selectByUniqueName(uniqueName) { sid, uniqueName_, dateExpires ->
    StreamCacheMetadata(
      sid,
      uniqueName_,
      dateExpires
    )
  }

  /**
   * INSERT OR REPLACE overwrites any row that conflicts on a unique key. The closure binds the
   * three values in table column order.
   */
  public override fun upsert(streamCacheMetadata: StreamCacheMetadata): Unit {
    driver.execute(-430444934, """INSERT OR REPLACE INTO streamCacheMetadata VALUES (?, ?, ?)""",
        3, StreamMetadataQueriesImplUpsertClosure(streamCacheMetadata, this))
    // The row count and both lookups can all change after a write, so all three listener lists are
    // notified.
    notifyQueries(-430444934, {database.streamMetadataQueries.selectBySid +
        database.streamMetadataQueries.selectCount + database.streamMetadataQueries.selectByUniqueName})
  }

  public override fun deleteBySid(sid: String): Unit {
    driver.execute(1299407777, """DELETE FROM streamCacheMetadata WHERE sid = ?""", 1) {
          bindString(1, sid)
        }
    notifyQueries(1299407777, {database.streamMetadataQueries.selectBySid +
        database.streamMetadataQueries.selectCount + database.streamMetadataQueries.selectByUniqueName})
  }

  /**
   * One value is bound to both placeholders. A row is deleted when its sid or its uniqueName
   * equals it, so a single call can remove more than one row.
   */
  public override fun deleteBySidOrUniqueName(sidOrUniqueName: String): Unit {
    driver.execute(-1498897792,
        """DELETE FROM streamCacheMetadata WHERE sid = ? OR uniqueName = ?""", 2) {
          bindString(1, sidOrUniqueName)
          bindString(2, sidOrUniqueName)
        }
    notifyQueries(-1498897792, {database.streamMetadataQueries.selectBySid +
        database.streamMetadataQueries.selectCount + database.streamMetadataQueries.selectByUniqueName})
  }

  /**
   * Deletes the `value` rows with the lowest rowid. With rowids 1 to 50 and value 10, rows 1 to 10
   * go. Zero deletes nothing, and SQLite treats a negative LIMIT as no limit, so every row is
   * deleted.
   */
  public override fun cleanupWithLimit(value: Long): Unit {
    driver.execute(1676618716, """
        |DELETE FROM streamCacheMetadata WHERE rowid IN (
        |  SELECT rowid FROM streamCacheMetadata ORDER BY rowid LIMIT ?
        |)
        """.trimMargin(), 1) {
          bindLong(1, value)
        }
    notifyQueries(1676618716,
        {database.streamMetadataQueries.selectBySid +
        database.streamMetadataQueries.selectCount + database.streamMetadataQueries.selectByUniqueName})
  }

  private inner class SelectBySidQuery<out T : Any>(
    public val sid: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectBySid, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(-1658282256,
        """SELECT * FROM streamCacheMetadata WHERE sid = ?""", 1) {
      bindString(1, sid)
    }

    public override fun toString(): String = "StreamMetadata.sq:selectBySid"
  }

  private inner class SelectByUniqueNameQuery<out T : Any>(
    public val uniqueName: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByUniqueName, mapper) {
    /**
     * The identifier is null because the SQL text differs between the IS and = forms, so one
     * cached statement id could not serve both.
     */
    public override fun execute(): SqlCursor =
        driver.executeQuery(null, """SELECT * FROM streamCacheMetadata WHERE uniqueName ${ if
        (uniqueName == null) "IS" else "=" } ?""", 1) {
          bindString(1, uniqueName)
        }

    public override fun toString(): String = "StreamMetadata.sq:selectByUniqueName"
  }
}
