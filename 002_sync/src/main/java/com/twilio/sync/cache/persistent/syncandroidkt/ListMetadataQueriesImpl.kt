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
  private val database: SyncDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), ListMetadataQueries {
  internal val selectCount = copyOnWriteList<Query<*>>()

  internal val selectBySid = copyOnWriteList<Query<*>>()

  internal val selectByUniqueName = copyOnWriteList<Query<*>>()

  internal val selectBySidOrUniqueName = copyOnWriteList<Query<*>>()

  public override fun selectCount(): Query<Long> =
      Query(-988205910, selectCount, driver, "ListMetadata.sq", "selectCount",
      "SELECT COUNT(*) FROM listCacheMetadata") { cursor ->
    cursor.getLong(0)!!
  }

  public override fun <T : Any> selectBySid(sid: String,
      mapper: (
    sid: String,
    uniqueName: String?,
    uniqueNameChanged: Instant?,
    dateCreated: Instant,
    dateUpdated: Instant,
    revision: String,
    beginIndex: Long?,
    isEmpty: Boolean?,
    endIndex: Long?,
    lastEventId: Long
  ) -> T): Query<T> = SelectBySidQuery(sid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      database.listCacheMetadataAdapter.uniqueNameChangedAdapter.decode(cursor.getLong(2)!!),
      database.listCacheMetadataAdapter.dateCreatedAdapter.decode(cursor.getLong(3)!!),
      database.listCacheMetadataAdapter.dateUpdatedAdapter.decode(cursor.getLong(4)!!),
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)?.let { database.listCacheMetadataAdapter.isEmptyAdapter.decode(it) },
      cursor.getLong(8),
      cursor.getLong(9)!!
    )
  }

  public override fun selectBySid(sid: String): Query<ListCacheMetadata> = selectBySid(sid, {
      sid_, uniqueName, uniqueNameChanged, dateCreated, dateUpdated, revision, beginIndex,
      isEmpty, endIndex, lastEventId ->
    ListCacheMetadata(
      sid_,
      uniqueName,
      uniqueNameChanged,
      dateCreated,
      dateUpdated,
      revision,
      beginIndex,
      isEmpty,
      endIndex,
      lastEventId
    )
  })

  public override fun <T : Any> selectByUniqueName(uniqueName: String?,
      mapper: (
    sid: String,
    uniqueName: String?,
    uniqueNameChanged: Instant?,
    dateCreated: Instant,
    dateUpdated: Instant,
    revision: String,
    beginIndex: Long?,
    isEmpty: Boolean?,
    endIndex: Long?,
    lastEventId: Long
  ) -> T): Query<T> = SelectByUniqueNameQuery(uniqueName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      database.listCacheMetadataAdapter.uniqueNameChangedAdapter.decode(cursor.getLong(2)!!),
      database.listCacheMetadataAdapter.dateCreatedAdapter.decode(cursor.getLong(3)!!),
      database.listCacheMetadataAdapter.dateUpdatedAdapter.decode(cursor.getLong(4)!!),
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)?.let { database.listCacheMetadataAdapter.isEmptyAdapter.decode(it) },
      cursor.getLong(8),
      cursor.getLong(9)!!
    )
  }

  public override fun selectByUniqueName(uniqueName: String?): Query<ListCacheMetadata> =
      selectByUniqueName(uniqueName, { sid, uniqueName_, uniqueNameChanged, dateCreated,
      dateUpdated, revision, beginIndex, isEmpty, endIndex, lastEventId ->
    ListCacheMetadata(
      sid,
      uniqueName_,
      uniqueNameChanged,
      dateCreated,
      dateUpdated,
      revision,
      beginIndex,
      isEmpty,
      endIndex,
      lastEventId
    )
  })

  public override fun <T : Any> selectBySidOrUniqueName(sidOrUniqueName: String,
      mapper: (
    sid: String,
    uniqueName: String?,
    uniqueNameChanged: Instant?,
    dateCreated: Instant,
    dateUpdated: Instant,
    revision: String,
    beginIndex: Long?,
    isEmpty: Boolean?,
    endIndex: Long?,
    lastEventId: Long
  ) -> T): Query<T> = SelectBySidOrUniqueNameQuery(sidOrUniqueName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      database.listCacheMetadataAdapter.uniqueNameChangedAdapter.decode(cursor.getLong(2)!!),
      database.listCacheMetadataAdapter.dateCreatedAdapter.decode(cursor.getLong(3)!!),
      database.listCacheMetadataAdapter.dateUpdatedAdapter.decode(cursor.getLong(4)!!),
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)?.let { database.listCacheMetadataAdapter.isEmptyAdapter.decode(it) },
      cursor.getLong(8),
      cursor.getLong(9)!!
    )
  }

  public override fun selectBySidOrUniqueName(sidOrUniqueName: String): Query<ListCacheMetadata> =
      selectBySidOrUniqueName(sidOrUniqueName, { sid, uniqueName, uniqueNameChanged, dateCreated,
      dateUpdated, revision, beginIndex, isEmpty, endIndex, lastEventId ->
    ListCacheMetadata(
      sid,
      uniqueName,
      uniqueNameChanged,
      dateCreated,
      dateUpdated,
      revision,
      beginIndex,
      isEmpty,
      endIndex,
      lastEventId
    )
  })

  public override fun upsert(listCacheMetadata: ListCacheMetadata) {
    driver.execute(1319858072,
        """INSERT OR REPLACE INTO listCacheMetadata VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 10) {
          bindString(1, listCacheMetadata.sid)
          bindString(2, listCacheMetadata.uniqueName)
          bindLong(3, listCacheMetadata.uniqueNameChanged?.let { database.listCacheMetadataAdapter.uniqueNameChangedAdapter.encode(it) })
          bindLong(4, database.listCacheMetadataAdapter.dateCreatedAdapter.encode(listCacheMetadata.dateCreated))
          bindLong(5, database.listCacheMetadataAdapter.dateUpdatedAdapter.encode(listCacheMetadata.dateUpdated))
          bindString(6, listCacheMetadata.revision)
          bindLong(7, listCacheMetadata.beginIndex)
          bindLong(8, listCacheMetadata.isEmpty?.let { database.listCacheMetadataAdapter.isEmptyAdapter.encode(it) })
          bindLong(9, listCacheMetadata.endIndex)
          bindLong(10, listCacheMetadata.lastEventId)
        }
    notifyQueries(1319858072) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  public override fun resetBeginIndexIfGreater(sid: String, itemIndex: Long?) {
    driver.execute(4405454,
        """UPDATE listCacheMetadata SET beginIndex = NULL WHERE sid = ? AND beginIndex > ?""", 2) {
          bindString(1, sid)
          bindLong(2, itemIndex)
        }
    notifyQueries(4405454) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  public override fun resetEndIndexIfLess(sid: String, itemIndex: Long?) {
    driver.execute(-447503533,
        """UPDATE listCacheMetadata SET endIndex = NULL WHERE sid = ? AND endIndex < ?""", 2) {
          bindString(1, sid)
          bindLong(2, itemIndex)
        }
    notifyQueries(-447503533) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  public override fun resetBeginIndexIfEquals(sid: String, itemIndex: Long?) {
    driver.execute(null,
        """UPDATE listCacheMetadata SET beginIndex = NULL WHERE sid = ? AND beginIndex ${(if (itemIndex ==
        null) "IS" else "=") } ?""", 2) {
          bindString(1, sid)
          bindLong(2, itemIndex)
        }
    notifyQueries(219531371) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  public override fun resetEndIndexIfEquals(sid: String, itemIndex: Long?) {
    driver.execute(null,
        """UPDATE listCacheMetadata SET endIndex = NULL WHERE sid = ? AND endIndex ${(if (itemIndex ==
        null) "IS" else "=") } ?""", 2) {
          bindString(1, sid)
          bindLong(2, itemIndex)
        }
    notifyQueries(-743441671) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  public override fun updateLastEventIdIfNewer(lastEventId: Long, sid: String) {
    driver.execute(-425926877,
        """UPDATE listCacheMetadata SET lastEventId = ? WHERE sid = ? AND lastEventId < ?""", 3) {
          bindLong(1, lastEventId)
          bindString(2, sid)
          bindLong(3, lastEventId)
        }
    notifyQueries(-425926877) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  public override fun updateDateUpdatedIfLater(dateUpdated: Instant, sid: String) {
    driver.execute(-2036448172,
        """UPDATE listCacheMetadata SET dateUpdated = ? WHERE sid = ? AND dateUpdated < ?""", 3) {
              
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

  public override fun updateIsEmpty(isEmpty: Boolean?, sid: String) {
    driver.execute(-1597301071,
        """UPDATE listCacheMetadata SET isEmpty = ? WHERE sid = ?""", 2) {
          bindLong(1, isEmpty?.let { database.listCacheMetadataAdapter.isEmptyAdapter.encode(it) })
          bindString(2, sid)
        }
    notifyQueries(-1597301071) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  public override fun updateBeginIndex(beginIndex: Long?, sid: String) {
    driver.execute(-569616773,
        """UPDATE listCacheMetadata SET beginIndex = ? WHERE sid = ?""", 2) {
          bindLong(1, beginIndex)
          bindString(2, sid)
        }
    notifyQueries(-569616773) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  public override fun updateEndIndex(endIndex: Long?, sid: String) {
    driver.execute(58630665,
        """UPDATE listCacheMetadata SET endIndex = ? WHERE sid = ?""", 2) {
          bindLong(1, endIndex)
          bindString(2, sid)
        }
    notifyQueries(58630665) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  public override fun deleteBySid(sid: String) {
    driver.execute(1968825667, """DELETE FROM listCacheMetadata WHERE sid = ?""", 1) {
          bindString(1, sid)
        }
    notifyQueries(1968825667) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  public override fun cleanupWithLimit(limit: Long) {
    driver.execute(-1572309845, """DELETE FROM listItemCacheData WHERE listSid IN (
        |      SELECT sid FROM listCacheMetadata ORDER BY rowid LIMIT ?
        |    )""".trimMargin(), 1) {
          bindLong(1, limit)
        }
    driver.execute(-1572309844,
        """DELETE FROM listCacheMetadata WHERE rowid IN (
        |      SELECT rowid FROM listCacheMetadata ORDER BY rowid LIMIT ?
        |    )""".trimMargin(), 1) {
          bindLong(1, limit)
        }
    notifyQueries(1902272378) {
        database.listMetadataQueries.selectByUniqueName +
        database.listMetadataQueries.selectBySid +
        database.listMetadataQueries.selectCount +
        database.listItemDataQueries.selectNext +
        database.listItemDataQueries.selectPrev +
        database.listItemDataQueries.selectOne +
        database.listMetadataQueries.selectBySidOrUniqueName }
  }

  private inner class SelectBySidQuery<out T : Any>(public val sid: String, mapper: (SqlCursor) ->
      T) : Query<T>(selectBySid, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(-988864366,
        """SELECT * FROM listCacheMetadata WHERE sid = ?""", 1) {
      bindString(1, sid)
    }

    public override fun toString(): String = "ListMetadata.sq:selectBySid"
  }

  private inner class SelectByUniqueNameQuery<out T : Any>(public val uniqueName: String?,
      mapper: (SqlCursor) -> T) : Query<T>(selectByUniqueName, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(null,
        """SELECT * FROM listCacheMetadata WHERE uniqueName ${(if (uniqueName == null) "IS" else
        "=") } ?""", 1) {
      bindString(1, uniqueName)
    }

    public override fun toString(): String = "ListMetadata.sq:selectByUniqueName"
  }

  private inner class SelectBySidOrUniqueNameQuery<out T : Any>(public val sidOrUniqueName: String,
      mapper: (SqlCursor) -> T) : Query<T>(selectBySidOrUniqueName, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(1340308977,
        """SELECT * FROM listCacheMetadata WHERE sid = ? OR uniqueName = ?""", 2) {
      bindString(1, sidOrUniqueName)
      bindString(2, sidOrUniqueName)
    }

    public override fun toString(): String = "ListMetadata.sq:selectBySidOrUniqueName"
  }
}
