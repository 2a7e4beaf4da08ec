/*
 * Reads and writes rows of the mapCacheMetadata table through a SQLDelight SqlDriver. Read methods
 * return Query objects bound to one of four listener lists, and every write executes its SQL and
 * then passes those lists to notifyQueries so that observers re-run their queries. The cleanup
 * path also deletes from mapItemCacheData, so it notifies the item-data queries reached through
 * the shared database object. Numeric identifiers let the driver reuse prepared statements.
 * Statements whose SQL text changes with a null argument pass null instead, so they are never
 * cached.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import com.twilio.sync.sqldelight.cache.persistent.MapCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.MapMetadataQueries
import kotlinx.datetime.Instant

@Suppress("UNCHECKED_CAST") // the cursor closures map rows to Any: each query hands back its mapper's type
internal class MapMetadataQueriesImpl(
  internal val database: SyncDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), MapMetadataQueries {
  /**
   * Holds the live queries created by selectCount. Every write in this class notifies this list,
   * so any change to the table refreshes observed counts.
   */
  internal val selectCount: MutableList<Query<*>> = copyOnWriteList()

  internal val selectBySid: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByUniqueName: MutableList<Query<*>> = copyOnWriteList()

  internal val selectBySidOrUniqueName: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Uses the library's simple Query factory because the statement binds nothing. The closure turns
   * the single COUNT(*) column into the Long result.
   */
  override fun selectCount(): Query<Long> = Query(922639240, selectCount, driver, "MapMetadata.sq",
      "selectCount", "SELECT COUNT(*) FROM mapCacheMetadata", MapMetadataQueriesImplSelectCountClosure)

  /**
   * The mapper receives the ten columns in table order and can return any non-null type. The SQL
   * runs only when the returned query is executed, not when this method is called.
   */
  override fun <T : Any> selectBySid(sid: String, mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginKey: String?,
    endKey: String?
  ) -> T): Query<T> =
      SelectBySidQuery(sid, MapMetadataQueriesImplSelectBySidClosure(mapper, this) as (SqlCursor) -> T)

  /**
   * Convenience overload: its mapper builds a MapCacheMetadata from the row.
   */
  override fun selectBySid(sid: String): Query<MapCacheMetadata> =
      selectBySid(sid, MapMetadataQueriesImplSelectBySidClosure2)

  /**
   * A null uniqueName is accepted and selects rows that have no unique name, so several rows may
   * come back.
   */
  override fun <T : Any> selectByUniqueName(uniqueName: String?, mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginKey: String?,
    endKey: String?
  ) -> T): Query<T> = SelectByUniqueNameQuery(uniqueName,
      MapMetadataQueriesImplSelectByUniqueNameClosure(mapper, this) as (SqlCursor) -> T)

  override fun selectByUniqueName(uniqueName: String?): Query<MapCacheMetadata> =
      selectByUniqueName(uniqueName, MapMetadataQueriesImplSelectByUniqueNameClosure2)

  /**
   * Matches on either column with the same string. If one map's sid equals another map's
   * uniqueName, both rows are returned.
   */
  override fun <T : Any> selectBySidOrUniqueName(
    sidOrUniqueName: String,
    mapper: (
      sid: String,
      uniqueName: String?,
      dateCreated: Instant,
      dateUpdated: Instant,
      dateExpires: Instant?,
      revision: String,
      lastEventId: Long,
      isEmpty: Boolean?,
      beginKey: String?,
      endKey: String?
    ) -> T
  ): Query<T> = SelectBySidOrUniqueNameQuery(sidOrUniqueName,
      MapMetadataQueriesImplSelectBySidOrUniqueNameClosure(mapper, this) as (SqlCursor) -> T)

  override fun selectBySidOrUniqueName(sidOrUniqueName: String): Query<MapCacheMetadata> =
      selectBySidOrUniqueName(sidOrUniqueName, MapMetadataQueriesImplSelectBySidOrUniqueNameClosure2)

  override fun upsert(mapCacheMetadata: MapCacheMetadata) {
    // If the new row conflicts on a unique constraint, SQLite deletes the old row and inserts a
    // new one. The row therefore usually gets a new rowid, which moves it later in
    // cleanupWithLimit's ordering.
    driver.execute(-1356861958, """
        |INSERT OR REPLACE INTO mapCacheMetadata VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10, MapMetadataQueriesImplUpsertClosure(mapCacheMetadata, this))
    // The notification runs after the statement; inside a transaction, the library defers it until
    // commit.
    notifyQueries(-1356861958, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun resetBeginKeyIfGreater(sid: String, itemKey: String?) {
    // This is a text comparison. For itemKey "m", a stored beginKey "p" becomes NULL and "c" is
    // kept. A null itemKey, or a NULL beginKey, makes the comparison NULL, so no row changes.
    driver.execute(516696323, """
        |UPDATE mapCacheMetadata SET beginKey = NULL WHERE sid = ? AND beginKey > ?
        """.trimMargin(), 2, MapMetadataQueriesImplResetBeginKeyIfGreaterClosure(sid, itemKey))
    notifyQueries(516696323, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun resetEndKeyIfLess(sid: String, itemKey: String?) {
    // This mirrors the beginKey reset. For itemKey "m", a stored endKey "c" becomes NULL and "p"
    // is kept. A null itemKey changes nothing.
    driver.execute(389640766, """
        |UPDATE mapCacheMetadata SET endKey = NULL WHERE sid = ? AND endKey < ?
        """.trimMargin(), 2, MapMetadataQueriesImplResetEndKeyIfLessClosure(sid, itemKey))
    notifyQueries(389640766, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun resetBeginKeyIfEquals(sid: String, itemKey: String?) {
    // The SQL switches to "IS" when itemKey is null, because "= NULL" never matches. Because the
    // text differs between calls, the identifier is null so the driver does not reuse a cached
    // statement for the other form.
    driver.execute(null, """
        |UPDATE mapCacheMetadata SET beginKey = NULL WHERE sid = ? AND beginKey ${if (itemKey == null) "IS" else "="} ?
        """.trimMargin(), 2, MapMetadataQueriesImplResetBeginKeyIfEqualsClosure(sid, itemKey))
    notifyQueries(-733774442, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun resetEndKeyIfEquals(sid: String, itemKey: String?) {
    // Same null handling as resetBeginKeyIfEquals, applied to endKey.
    driver.execute(null, """
        |UPDATE mapCacheMetadata SET endKey = NULL WHERE sid = ? AND endKey ${if (itemKey == null) "IS" else "="} ?
        """.trimMargin(), 2, MapMetadataQueriesImplResetEndKeyIfEqualsClosure(sid, itemKey))
    notifyQueries(593345316, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun updateLastEventIdIfNewer(lastEventId: Long, sid: String) {
    // The value only moves forward. With 5 stored, passing 7 stores 7, while passing 3 or 5 leaves
    // the row unchanged.
    driver.execute(694634757, """
        |UPDATE mapCacheMetadata SET lastEventId = ? WHERE sid = ? AND lastEventId < ?
        """.trimMargin(), 3, MapMetadataQueriesImplUpdateLastEventIdIfNewerClosure(lastEventId, sid))
    notifyQueries(694634757, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun updateDateUpdatedIfLater(dateUpdated: Instant, sid: String) {
    driver.execute(-915886538, """
        |UPDATE mapCacheMetadata SET dateUpdated = ? WHERE sid = ? AND dateUpdated < ?
        """.trimMargin(), 3) {
          // The encoded value is bound as both the new value and the comparison bound. With 100
          // stored, an instant encoding to 150 replaces it, while one encoding to 90 does not.
          val _dateUpdated_adapterEncoded = database.mapCacheMetadataAdapter.dateUpdatedAdapter.encode(dateUpdated)
          bindLong(1, _dateUpdated_adapterEncoded)
          bindString(2, sid)
          bindLong(3, _dateUpdated_adapterEncoded)
        }
    notifyQueries(-915886538, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun updateIsEmpty(isEmpty: Boolean?, sid: String) {
    // Unconditional update. A sid with no row changes nothing, but the notifications still fire.
    driver.execute(773852687, """
        |UPDATE mapCacheMetadata SET isEmpty = ? WHERE sid = ?
        """.trimMargin(), 2, MapMetadataQueriesImplUpdateIsEmptyClosure(isEmpty, sid))
    notifyQueries(773852687, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun updateBeginKey(beginKey: String?, sid: String) {
    // Overwrites beginKey unconditionally; passing null clears it, just as the reset methods do.
    driver.execute(334306986, """
        |UPDATE mapCacheMetadata SET beginKey = ? WHERE sid = ?
        """.trimMargin(), 2, MapMetadataQueriesImplUpdateBeginKeyClosure(beginKey, sid))
    notifyQueries(334306986, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun updateEndKey(endKey: String?, sid: String) {
    driver.execute(-93280712, """
        |UPDATE mapCacheMetadata SET endKey = ? WHERE sid = ?
        """.trimMargin(), 2, MapMetadataQueriesImplUpdateEndKeyClosure(endKey, sid))
    notifyQueries(-93280712, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun deleteBySid(sid: String) {
    // Only the metadata row is removed, so only this class's four query lists are notified.
    driver.execute(-415296479, """
        |DELETE FROM mapCacheMetadata WHERE sid = ?
        """.trimMargin(), 1, MapMetadataQueriesImplDeleteBySidClosure(sid))
    notifyQueries(-415296479, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun cleanupWithLimit(limit: Long) {
    // Removes the items of the oldest maps first, then the oldest map metadata rows themselves.
    driver.execute(-1072140275, """
        |DELETE FROM mapItemCacheData WHERE mapSid IN (
        |      SELECT sid FROM mapCacheMetadata ORDER BY rowid LIMIT ?
        |    )
        """.trimMargin(), 1, MapMetadataQueriesImplCleanupWithLimitClosure(limit))
    // This runs after the item delete because the subquery picks the lowest rowids. Deleting
    // metadata first would make the item delete choose the next maps instead. With rowids 1, 2, 3
    // and limit 2, both steps target rowids 1 and 2. A limit of 0 deletes nothing, and in SQLite a
    // negative limit has no upper bound.
    driver.execute(-1072140274, """
        |DELETE FROM mapCacheMetadata WHERE rowid IN (
        |      SELECT rowid FROM mapCacheMetadata ORDER BY rowid LIMIT ?
        |    )
        """.trimMargin(), 1, MapMetadataQueriesImplCleanupWithLimitClosure2(limit))
    // Both tables changed, so the item lookup queries are refreshed along with the metadata
    // queries.
    notifyQueries(1616759644, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapItemDataQueries.selectOne +
          database.mapItemDataQueries.selectNext +
          database.mapItemDataQueries.selectPrev +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  /**
   * A Query whose SQL runs again each time it is executed, for example after a notification. The
   * sid is kept as a field so that the binding closure, which receives this object, can read it.
   */
  internal inner class SelectBySidQuery<out T : Any>(
    public val sid: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectBySid, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(921980784, """
    |SELECT * FROM mapCacheMetadata WHERE sid = ?
    """.trimMargin(), 1, MapMetadataQueriesImplSelectBySidQueryExecuteClosure(this))

    /**
     * This label identifies the query in logs and debugging output.
     */
    override fun toString(): String = "MapMetadata.sq:selectBySid"
  }

  internal inner class SelectByUniqueNameQuery<out T : Any>(
    public val uniqueName: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByUniqueName, mapper) {
    /**
     * The operator is picked per execution from the field, matching rows with no unique name when
     * it is null. The varying text is why the identifier is null.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT * FROM mapCacheMetadata WHERE uniqueName ${if (uniqueName == null) "IS" else "="} ?
    """.trimMargin(), 1, MapMetadataQueriesImplSelectByUniqueNameQueryExecuteClosure(this))

    override fun toString(): String = "MapMetadata.sq:selectByUniqueName"
  }

  internal inner class SelectBySidOrUniqueNameQuery<out T : Any>(
    public val sidOrUniqueName: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectBySidOrUniqueName, mapper) {
    /**
     * The statement has two placeholders but the query stores only one value, so the same string
     * is bound to both.
     */
    override fun execute(): SqlCursor = driver.executeQuery(1930645455, """
    |SELECT * FROM mapCacheMetadata WHERE sid = ? OR uniqueName = ?
    """.trimMargin(), 2, MapMetadataQueriesImplSelectBySidOrUniqueNameQueryExecuteClosure(this))

    override fun toString(): String = "MapMetadata.sq:selectBySidOrUniqueName"
  }
}
