package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import com.twilio.sync.sqldelight.cache.persistent.MapCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.MapMetadataQueries
import kotlinx.datetime.Instant

internal class MapMetadataQueriesImpl(
  private val database: SyncDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), MapMetadataQueries {
  internal val selectCount: MutableList<Query<*>> = copyOnWriteList()

  internal val selectBySid: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByUniqueName: MutableList<Query<*>> = copyOnWriteList()

  internal val selectBySidOrUniqueName: MutableList<Query<*>> = copyOnWriteList()

  override fun selectCount(): Query<Long> = Query(922639240, selectCount, driver, "MapMetadata.sq",
      "selectCount", "SELECT COUNT(*) FROM mapCacheMetadata", { cursor ->
    cursor.getLong(0)!!
  })

  override fun <T : Any> selectBySid(sid: String, mapper: (
    sid: String,
    uniqueName: String?,
    endOfCollection: Instant,
    dateCreated: Instant,
    dateUpdated: Instant,
    beginKey: String?,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginKeyEventId: String,
    endKeyEventId: String
  ) -> T): Query<T> = SelectBySidQuery(sid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      database.mapCacheMetadataAdapter.endOfCollectionAdapter.decode(cursor.getLong(2)!!),
      database.mapCacheMetadataAdapter.dateCreatedAdapter.decode(cursor.getLong(3)!!),
      database.mapCacheMetadataAdapter.dateUpdatedAdapter.decode(cursor.getLong(4)!!),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getBoolean(7),
      database.mapCacheMetadataAdapter.beginKeyEventIdAdapter.decode(cursor.getString(8)!!),
      database.mapCacheMetadataAdapter.endKeyEventIdAdapter.decode(cursor.getString(9)!!)
    )
  }

  override fun selectBySid(sid: String): Query<MapCacheMetadata> = selectBySid(sid) {
      sid, uniqueName, endOfCollection, dateCreated, dateUpdated, beginKey, lastEventId, isEmpty,
      beginKeyEventId, endKeyEventId ->
    MapCacheMetadata(
      sid,
      uniqueName,
      endOfCollection,
      dateCreated,
      dateUpdated,
      beginKey,
      lastEventId,
      isEmpty,
      beginKeyEventId,
      endKeyEventId
    )
  }

  override fun <T : Any> selectByUniqueName(uniqueName: String?, mapper: (
    sid: String,
    uniqueName: String?,
    endOfCollection: Instant,
    dateCreated: Instant,
    dateUpdated: Instant,
    beginKey: String?,
    lastEventId: Long,
    isEmpty: Boolean?,
    beginKeyEventId: String,
    endKeyEventId: String
  ) -> T): Query<T> = SelectByUniqueNameQuery(uniqueName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      database.mapCacheMetadataAdapter.endOfCollectionAdapter.decode(cursor.getLong(2)!!),
      database.mapCacheMetadataAdapter.dateCreatedAdapter.decode(cursor.getLong(3)!!),
      database.mapCacheMetadataAdapter.dateUpdatedAdapter.decode(cursor.getLong(4)!!),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getBoolean(7),
      database.mapCacheMetadataAdapter.beginKeyEventIdAdapter.decode(cursor.getString(8)!!),
      database.mapCacheMetadataAdapter.endKeyEventIdAdapter.decode(cursor.getString(9)!!)
    )
  }

  override fun selectByUniqueName(uniqueName: String?): Query<MapCacheMetadata> =
      selectByUniqueName(uniqueName) {
      sid, uniqueName, endOfCollection, dateCreated, dateUpdated, beginKey, lastEventId, isEmpty,
      beginKeyEventId, endKeyEventId ->
    MapCacheMetadata(
      sid,
      uniqueName,
      endOfCollection,
      dateCreated,
      dateUpdated,
      beginKey,
      lastEventId,
      isEmpty,
      beginKeyEventId,
      endKeyEventId
    )
  }

  override fun <T : Any> selectBySidOrUniqueName(
    sidOrUniqueName: String,
    mapper: (
      sid: String,
      uniqueName: String?,
      endOfCollection: Instant,
      dateCreated: Instant,
      dateUpdated: Instant,
      beginKey: String?,
      lastEventId: Long,
      isEmpty: Boolean?,
      beginKeyEventId: String,
      endKeyEventId: String
    ) -> T
  ): Query<T> = SelectBySidOrUniqueNameQuery(sidOrUniqueName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      database.mapCacheMetadataAdapter.endOfCollectionAdapter.decode(cursor.getLong(2)!!),
      database.mapCacheMetadataAdapter.dateCreatedAdapter.decode(cursor.getLong(3)!!),
      database.mapCacheMetadataAdapter.dateUpdatedAdapter.decode(cursor.getLong(4)!!),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getBoolean(7),
      database.mapCacheMetadataAdapter.beginKeyEventIdAdapter.decode(cursor.getString(8)!!),
      database.mapCacheMetadataAdapter.endKeyEventIdAdapter.decode(cursor.getString(9)!!)
    )
  }

  override fun selectBySidOrUniqueName(sidOrUniqueName: String): Query<MapCacheMetadata> =
      selectBySidOrUniqueName(sidOrUniqueName) {
      sid, uniqueName, endOfCollection, dateCreated, dateUpdated, beginKey, lastEventId, isEmpty,
      beginKeyEventId, endKeyEventId ->
    MapCacheMetadata(
      sid,
      uniqueName,
      endOfCollection,
      dateCreated,
      dateUpdated,
      beginKey,
      lastEventId,
      isEmpty,
      beginKeyEventId,
      endKeyEventId
    )
  }

  override fun upsert(mapCacheMetadata: MapCacheMetadata) {
    driver.execute(-1356861958, """
        |INSERT OR REPLACE INTO mapCacheMetadata VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(1, mapCacheMetadata.sid)
          bindString(2, mapCacheMetadata.uniqueName)
          bindLong(3, database.mapCacheMetadataAdapter.endOfCollectionAdapter.encode(mapCacheMetadata.endOfCollection))
          bindLong(4, database.mapCacheMetadataAdapter.dateCreatedAdapter.encode(mapCacheMetadata.dateCreated))
          bindLong(5, database.mapCacheMetadataAdapter.dateUpdatedAdapter.encode(mapCacheMetadata.dateUpdated))
          bindString(6, mapCacheMetadata.beginKey)
          bindLong(7, mapCacheMetadata.lastEventId)
          bindBoolean(8, mapCacheMetadata.isEmpty)
          bindString(9, database.mapCacheMetadataAdapter.beginKeyEventIdAdapter.encode(mapCacheMetadata.beginKeyEventId))
          bindString(10, database.mapCacheMetadataAdapter.endKeyEventIdAdapter.encode(mapCacheMetadata.endKeyEventId))
        }
    notifyQueries(-1356861958, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun resetBeginKeyIfGreater(sid: String, itemKey: String?) {
    driver.execute(516696323, """
        |UPDATE mapCacheMetadata SET beginKey = NULL WHERE sid = ? AND beginKey > ?
        """.trimMargin(), 2) {
          bindString(1, sid)
          bindString(2, itemKey)
        }
    notifyQueries(516696323, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun resetEndKeyIfLess(sid: String, itemKey: String?) {
    driver.execute(389640766, """
        |UPDATE mapCacheMetadata SET endKey = NULL WHERE sid = ? AND endKey < ?
        """.trimMargin(), 2) {
          bindString(1, sid)
          bindString(2, itemKey)
        }
    notifyQueries(389640766, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun resetBeginKeyIfEquals(sid: String, itemKey: String?) {
    driver.execute(null, """
        |UPDATE mapCacheMetadata SET beginKey = NULL WHERE sid = ? AND beginKey ${if (itemKey == null) "IS" else "="} ?
        """.trimMargin(), 2) {
          bindString(1, sid)
          bindString(2, itemKey)
        }
    notifyQueries(-733774442, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun resetEndKeyIfEquals(sid: String, itemKey: String?) {
    driver.execute(null, """
        |UPDATE mapCacheMetadata SET endKey = NULL WHERE sid = ? AND endKey ${if (itemKey == null) "IS" else "="} ?
        """.trimMargin(), 2) {
          bindString(1, sid)
          bindString(2, itemKey)
        }
    notifyQueries(593345316, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun updateLastEventIdIfNewer(lastEventId: Long, sid: String) {
    driver.execute(694634757, """
        |UPDATE mapCacheMetadata SET lastEventId = ? WHERE sid = ? AND lastEventId < ?
        """.trimMargin(), 3) {
          bindLong(1, lastEventId)
          bindString(2, sid)
          bindLong(3, lastEventId)
        }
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
    driver.execute(773852687, """
        |UPDATE mapCacheMetadata SET isEmpty = ? WHERE sid = ?
        """.trimMargin(), 2) {
          bindBoolean(1, isEmpty)
          bindString(2, sid)
        }
    notifyQueries(773852687, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun updateBeginKey(beginKey: String?, sid: String) {
    driver.execute(334306986, """
        |UPDATE mapCacheMetadata SET beginKey = ? WHERE sid = ?
        """.trimMargin(), 2) {
          bindString(1, beginKey)
          bindString(2, sid)
        }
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
        """.trimMargin(), 2) {
          bindString(1, endKey)
          bindString(2, sid)
        }
    notifyQueries(-93280712, {
      database.mapMetadataQueries.selectByUniqueName +
          database.mapMetadataQueries.selectBySid +
          database.mapMetadataQueries.selectCount +
          database.mapMetadataQueries.selectBySidOrUniqueName
    })
  }

  override fun deleteBySid(sid: String) {
    driver.execute(-415296479, """
        |DELETE FROM mapCacheMetadata WHERE sid = ?
        """.trimMargin(), 1) {
          bindString(1, sid)
        }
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
        """.trimMargin(), 1) {
          bindLong(1, limit)
        }
    driver.execute(-1072140274, """
        |DELETE FROM mapCacheMetadata WHERE rowid IN (
        |      SELECT rowid FROM mapCacheMetadata ORDER BY rowid LIMIT ?
        |    )
        """.trimMargin(), 1) {
          bindLong(1, limit)
        }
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

  private inner class SelectBySidQuery<out T : Any>(
    public val sid: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectBySid, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(921980784, """
    |SELECT * FROM mapCacheMetadata WHERE sid = ?
    """.trimMargin(), 1) {
      bindString(1, sid)
    }

    override fun toString(): String = "MapMetadata.sq:selectBySid"
  }

  private inner class SelectByUniqueNameQuery<out T : Any>(
    public val uniqueName: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByUniqueName, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT * FROM mapCacheMetadata WHERE uniqueName ${if (uniqueName == null) "IS" else "="} ?
    """.trimMargin(), 1) {
      bindString(1, uniqueName)
    }

    override fun toString(): String = "MapMetadata.sq:selectByUniqueName"
  }

  private inner class SelectBySidOrUniqueNameQuery<out T : Any>(
    public val sidOrUniqueName: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectBySidOrUniqueName, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(1930645455, """
    |SELECT * FROM mapCacheMetadata WHERE sid = ? OR uniqueName = ?
    """.trimMargin(), 2) {
      bindString(1, sidOrUniqueName)
      bindString(2, sidOrUniqueName)
    }

    override fun toString(): String = "MapMetadata.sq:selectBySidOrUniqueName"
  }
}
