/*
 * Exposes reads and writes on the listCacheMetadata table through SQLDelight, plus a cleanup that
 * also removes rows from listItemCacheData. Each select returns a Query whose class registers on
 * one of four listener lists held by this object. Each write runs its SQL through the driver and
 * then calls notifyQueries with those lists, so registered queries learn that their results may
 * have changed. Binding of parameters and cursor mapping happen in separate closure classes that
 * get the arguments, and sometimes this object, to read.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import com.twilio.sync.sqldelight.cache.persistent.ListCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.ListMetadataQueries
import kotlinx.datetime.Instant

internal class ListMetadataQueriesImpl(
  internal val database: SyncDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), ListMetadataQueries {
  /**
   * Listener list for count queries; it and the three lists below are shared by every Query built
   * here and by each write's notification.
   */
  internal val selectCount = copyOnWriteList()

  internal val selectBySid = copyOnWriteList()

  internal val selectByUniqueName = copyOnWriteList()

  internal val selectBySidOrUniqueName = copyOnWriteList()

  /**
   * Each call builds a new Query over the shared selectCount list; the SQL runs only when that
   * Query is executed.
   */
  public override fun selectCount(): Query<Long> =
      Query(-988205910, selectCount, driver, "ListMetadata.sq", "selectCount",
      "SELECT COUNT(*) FROM listCacheMetadata", ListMetadataQueriesImplSelectCountClosure)

  /**
   * Builds a Query whose execute runs the select and whose mapper turns each cursor row into the
   * ten column values passed to the caller's mapper.
   */
  public override fun <T : Any> selectBySid(sid: String,
      mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginIndex: Long?,
    endIndex: Long?
  ) -> T): Query<T> = SelectBySidQuery(sid, ListMetadataQueriesImplSelectBySidClosure(mapper, this))

  /**
   * Delegates to the mapper form with a fixed closure, so both overloads share one SQL path and
   * one listener list.
   */
  public override fun selectBySid(sid: String): Query<ListCacheMetadata> =
      selectBySid(sid, ListMetadataQueriesImplSelectBySidClosure2)

  /**
   * A null uniqueName is allowed; SelectByUniqueNameQuery switches the SQL to IS so that it
   * matches rows whose uniqueName is NULL.
   */
  public override fun <T : Any> selectByUniqueName(uniqueName: String?,
      mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginIndex: Long?,
    endIndex: Long?
  ) -> T): Query<T> = SelectByUniqueNameQuery(uniqueName,
      ListMetadataQueriesImplSelectByUniqueNameClosure(mapper, this))

  public override fun selectByUniqueName(uniqueName: String?): Query<ListCacheMetadata> =
      selectByUniqueName(uniqueName, ListMetadataQueriesImplSelectByUniqueNameClosure2)

  public override fun <T : Any> selectBySidOrUniqueName(sidOrUniqueName: String,
      mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginIndex: Long?,
    endIndex: Long?
  ) -> T): Query<T> = SelectBySidOrUniqueNameQuery(sidOrUniqueName,
      ListMetadataQueriesImplSelectBySidOrUniqueNameClosure(mapper, this))

  /**
   * Same delegation as the other single-argument selects, giving ListCacheMetadata results.
   */
  public override fun selectBySidOrUniqueName(sidOrUniqueName: String): Query<ListCacheMetadata> =
      selectBySidOrUniqueName(sidOrUniqueName, ListMetadataQueriesImplSelectBySidOrUniqueNameClosure2)

  /**
   * INSERT OR REPLACE makes this an upsert, because a row that clashes on a unique constraint is
   * replaced rather than raising an error. All ten columns are bound from listCacheMetadata.
   */
  public override fun upsert(listCacheMetadata: ListCacheMetadata) {
    driver.execute(1319858072,
        """INSERT OR REPLACE INTO listCacheMetadata VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 10,
        ListMetadataQueriesImplUpsertClosure(listCacheMetadata, this))
    // Every write here notifies all four metadata lists, even when it touches only one column, so
    // any open metadata query may re-run.
    notifyQueries(1319858072) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  /**
   * The row changes only when its stored beginIndex is greater than itemIndex. A NULL stored
   * value, or a null itemIndex, makes the SQL comparison not true, so nothing is updated in that
   * case.
   */
  public override fun resetBeginIndexIfGreater(sid: String, itemIndex: Long?) {
    driver.execute(4405454,
        """UPDATE listCacheMetadata SET beginIndex = NULL WHERE sid = ? AND beginIndex > ?""", 2,
        ListMetadataQueriesImplResetBeginIndexIfGreaterClosure(sid, itemIndex))
    notifyQueries(4405454) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  /**
   * Mirror of resetBeginIndexIfGreater for endIndex: with itemIndex 5, a stored endIndex of 3 is
   * cleared, while 5 or 7 is kept.
   */
  public override fun resetEndIndexIfLess(sid: String, itemIndex: Long?) {
    driver.execute(-447503533,
        """UPDATE listCacheMetadata SET endIndex = NULL WHERE sid = ? AND endIndex < ?""", 2,
        ListMetadataQueriesImplResetEndIndexIfLessClosure(sid, itemIndex))
    notifyQueries(-447503533) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  public override fun resetBeginIndexIfEquals(sid: String, itemIndex: Long?) {
    // The identifier is null because the SQL text changes with itemIndex, "IS ?" for null and "=
    // ?" otherwise, so one cached statement cannot serve both. With null, rows whose beginIndex is
    // already NULL match.
    driver.execute(null,
        """UPDATE listCacheMetadata SET beginIndex = NULL WHERE sid = ? AND beginIndex ${(if (itemIndex ==
        null) "IS" else "=") } ?""", 2,
        ListMetadataQueriesImplResetBeginIndexIfEqualsClosure(sid, itemIndex))
    // The notify identifier is fixed even though the execute identifier above is null.
    notifyQueries(219531371) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  /**
   * Same IS-or-equals switch as resetBeginIndexIfEquals, applied to endIndex.
   */
  public override fun resetEndIndexIfEquals(sid: String, itemIndex: Long?) {
    driver.execute(null,
        """UPDATE listCacheMetadata SET endIndex = NULL WHERE sid = ? AND endIndex ${(if (itemIndex ==
        null) "IS" else "=") } ?""", 2,
        ListMetadataQueriesImplResetEndIndexIfEqualsClosure(sid, itemIndex))
    notifyQueries(-743441671) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  /**
   * Three placeholders but two values: the closure has to bind lastEventId to both the first and
   * third placeholder so that the stored id only moves forward.
   */
  public override fun updateLastEventIdIfNewer(lastEventId: Long, sid: String) {
    driver.execute(-425926877,
        """UPDATE listCacheMetadata SET lastEventId = ? WHERE sid = ? AND lastEventId < ?""", 3,
        ListMetadataQueriesImplUpdateLastEventIdIfNewerClosure(lastEventId, sid))
    notifyQueries(-425926877) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  /**
   * Only a later timestamp replaces the stored one. For example, if stored is 100, then 150
   * overwrites it and 90 leaves it unchanged.
   */
  public override fun updateDateUpdatedIfLater(dateUpdated: Instant, sid: String) {
    driver.execute(-2036448172,
        """UPDATE listCacheMetadata SET dateUpdated = ? WHERE sid = ? AND dateUpdated < ?""", 3) {
              
      // The value is encoded once through the table adapter and bound twice, so the SET value and
      // the comparison value are the same.
      val dateUpdated_ = database.listCacheMetadataAdapter.dateUpdatedAdapter.encode(dateUpdated)
      bindLong(1, dateUpdated_)
          bindString(2, sid)
          bindLong(3, dateUpdated_)
        }
    notifyQueries(-2036448172) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  /**
   * isEmpty is nullable, so this can also clear the flag to NULL.
   */
  public override fun updateIsEmpty(isEmpty: Boolean?, sid: String) {
    driver.execute(-1597301071,
        """UPDATE listCacheMetadata SET isEmpty = ? WHERE sid = ?""", 2,
        ListMetadataQueriesImplUpdateIsEmptyClosure(isEmpty, sid))
    notifyQueries(-1597301071) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  /**
   * Unlike the reset methods, this sets beginIndex with no condition and can also store NULL.
   */
  public override fun updateBeginIndex(beginIndex: Long?, sid: String) {
    driver.execute(-569616773,
        """UPDATE listCacheMetadata SET beginIndex = ? WHERE sid = ?""", 2,
        ListMetadataQueriesImplUpdateBeginIndexClosure(beginIndex, sid))
    notifyQueries(-569616773) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  public override fun updateEndIndex(endIndex: Long?, sid: String) {
    driver.execute(58630665,
        """UPDATE listCacheMetadata SET endIndex = ? WHERE sid = ?""", 2,
        ListMetadataQueriesImplUpdateEndIndexClosure(endIndex, sid))
    notifyQueries(58630665) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  /**
   * Removes only the metadata row; listItemCacheData rows for that sid are left untouched here.
   */
  public override fun deleteBySid(sid: String) {
    driver.execute(1968825667, """DELETE FROM listCacheMetadata WHERE sid = ?""", 1,
        ListMetadataQueriesImplDeleteBySidClosure(sid))
    notifyQueries(1968825667) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  /**
   * Item rows go first because their subquery reads listCacheMetadata. Deleting metadata first
   * would make the subquery pick the next sids. With limit 2 and rowids 1, 2 and 3, the items of
   * rows 1 and 2 are removed, then rows 1 and 2.
   */
  public override fun cleanupWithLimit(limit: Long) {
    driver.execute(-1572309845, """DELETE FROM listItemCacheData WHERE listSid IN (
        |      SELECT sid FROM listCacheMetadata ORDER BY rowid LIMIT ?
        |    )""".trimMargin(), 1, ListMetadataQueriesImplCleanupWithLimitClosure(limit))
    // The lowest rowids are taken as the oldest entries; it is the same ORDER BY and LIMIT as the
    // item delete, so both statements pick the same rows.
    driver.execute(-1572309844,
        """DELETE FROM listCacheMetadata WHERE rowid IN (
        |      SELECT rowid FROM listCacheMetadata ORDER BY rowid LIMIT ?
        |    )""".trimMargin(), 1, ListMetadataQueriesImplCleanupWithLimitClosure2(limit))
    // Because item rows were deleted, the item-data query lists are notified along with the
    // metadata lists.
    notifyQueries(1902272378) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listItemDataQueries.selectNext +
        database.listItemDataQueries.selectPrev +
        database.listItemDataQueries.selectOne +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  /**
   * Passing the selectBySid list to the Query constructor is what subscribes this query to write
   * notifications. sid is public so the execute closure can bind it.
   */
  internal inner class SelectBySidQuery<out T : Any>(public val sid: String, mapper: (SqlCursor) ->
      T) : Query<T>(selectBySid, mapper) {
    /**
     * Runs fresh SQL on each execution and returns a cursor that the Query reads through its
     * mapper.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(-988864366,
        """SELECT * FROM listCacheMetadata WHERE sid = ?""", 1,
        ListMetadataQueriesImplSelectBySidQueryExecuteClosure(this))

    public override fun toString(): String = "ListMetadata.sq:selectBySid"
  }

  /**
   * uniqueName is kept so that execute can choose the IS or = form at run time.
   */
  internal inner class SelectByUniqueNameQuery<out T : Any>(public val uniqueName: String?,
      mapper: (SqlCursor) -> T) : Query<T>(selectByUniqueName, mapper) {
    /**
     * The identifier is null for the same reason as the reset-if-equals writes: the SQL text
     * depends on whether uniqueName is null.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(null,
        """SELECT * FROM listCacheMetadata WHERE uniqueName ${(if (uniqueName == null) "IS" else
        "=") } ?""", 1, ListMetadataQueriesImplSelectByUniqueNameQueryExecuteClosure(this))

    public override fun toString(): String = "ListMetadata.sq:selectByUniqueName"
  }

  internal inner class SelectBySidOrUniqueNameQuery<out T : Any>(public val sidOrUniqueName: String,
      mapper: (SqlCursor) -> T) : Query<T>(selectBySidOrUniqueName, mapper) {
    /**
     * One argument fills two placeholders, so a row matches when either its sid or its uniqueName
     * equals sidOrUniqueName, and the result may hold two rows.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(1340308977,
        """SELECT * FROM listCacheMetadata WHERE sid = ? OR uniqueName = ?""", 2,
        ListMetadataQueriesImplSelectBySidOrUniqueNameQueryExecuteClosure(this))

    /**
     * The label names the .sq file and the query it came from.
     */
    public override fun toString(): String = "ListMetadata.sq:selectBySidOrUniqueName"
  }
}
