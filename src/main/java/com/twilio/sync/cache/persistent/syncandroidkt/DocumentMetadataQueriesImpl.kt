/*
 * Stores and reads document cache metadata rows in an SQLite table through SqlDelight. Read
 * methods return Query objects; the SQL runs only when a query executes, and each row is mapped
 * column by column, with timestamps and JSON decoded through the database's adapters. Each write
 * runs directly on the driver and then notifies the listeners held in all three query lists, so
 * live queries re-run. Transaction support comes from TransacterImpl.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.DocumentMetadataQueries
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject

internal class DocumentMetadataQueriesImpl(
  internal val database: SyncDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), DocumentMetadataQueries {
  /**
   * Listener lists for the live queries of each kind; every write method passes all three to
   * notifyQueries.
   */
  internal val selectCount: MutableList<Query<*>> = copyOnWriteList()

  internal val selectBySid: MutableList<Query<*>> = copyOnWriteList()

  internal val selectByUniqueName: MutableList<Query<*>> = copyOnWriteList()

  override fun selectCount(): Query<Long> {
    // Returns a single row holding the total row count, mapped by the shared closure.
    return Query(1336436365, selectCount, driver, "DocumentMetadata.sq", "selectCount",
        "SELECT COUNT(*) FROM documentCacheMetadata", DocumentMetadataQueriesImplSelectCountClosure)
  }

  /**
   * Cursor indexes 0 to 7 follow the table's column order; columns read with !! throw if the
   * stored value is NULL, while uniqueName and dateExpires may be null.
   */
  override fun <T : Any> selectBySid(sid: String, mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    documentData: JsonObject
  ) -> T): Query<T> = SelectBySidQuery(sid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      database.documentCacheMetadataAdapter.dateCreatedAdapter.decode(cursor.getLong(2)!!),
      database.documentCacheMetadataAdapter.dateUpdatedAdapter.decode(cursor.getLong(3)!!),
      cursor.getLong(4)?.let { database.documentCacheMetadataAdapter.dateExpiresAdapter.decode(it) },
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      database.documentCacheMetadataAdapter.documentDataAdapter.decode(cursor.getString(7)!!)
    )
  }

  /**
   * Maps each row straight into DocumentCacheMetadata, keeping the column order of the generic
   * overload.
   */
  override fun selectBySid(sid: String): Query<DocumentCacheMetadata> = selectBySid(sid) { sid_,
      uniqueName, dateCreated, dateUpdated, dateExpires, revision, lastEventId, documentData ->
    DocumentCacheMetadata(
      sid_,
      uniqueName,
      dateCreated, 
      dateUpdated, 
      dateExpires, 
      revision,
      lastEventId,
      documentData
    )
  }

  override fun <T : Any> selectByUniqueName(uniqueName: String?, mapper: (
    sid: String,
    uniqueName: String?,
    dateCreated: Instant,
    dateUpdated: Instant,
    dateExpires: Instant?,
    revision: String,
    lastEventId: Long,
    documentData: JsonObject
  ) -> T): Query<T> = SelectByUniqueNameQuery(uniqueName,
      DocumentMetadataQueriesImplSelectByUniqueNameClosure(mapper, this))

  /**
   * Same lookup as the generic overload, using a fixed mapper object.
   */
  override fun selectByUniqueName(uniqueName: String?): Query<DocumentCacheMetadata> =
      selectByUniqueName(uniqueName, DocumentMetadataQueriesImplSelectByUniqueNameClosure2)

  override fun upsert(documentCacheMetadata: DocumentCacheMetadata) {
    // Binds eight parameters from the object; INSERT OR REPLACE overwrites a row that conflicts on
    // a uniqueness constraint instead of failing.
    driver.execute(-287157291, """INSERT OR REPLACE INTO documentCacheMetadata VALUES (?, ?, ?, ?, ?, ?, ?, ?)""", 8,
        DocumentMetadataQueriesImplUpsertClosure(documentCacheMetadata, this))
    // Any write can change a lookup result or the count, so every listener of every read query is
    // notified.
    notifyQueries(-287157291) { database.documentMetadataQueries.selectByUniqueName + database.documentMetadataQueries.selectBySid + database.documentMetadataQueries.selectCount }
  }

  override fun deleteBySid(sid: String) {
    driver.execute(-1499354, """DELETE FROM documentCacheMetadata WHERE sid = ?""", 1) {
      bindString(1, sid)
    }
    notifyQueries(-1499354) { database.documentMetadataQueries.selectByUniqueName + database.documentMetadataQueries.selectBySid + database.documentMetadataQueries.selectCount }
  }

  override fun deleteBySidOrUniqueName(sidOrUniqueName: String) {
    // The same value is bound to both placeholders, so "abc" deletes a row whose sid is abc and
    // also a different row whose uniqueName is abc.
    driver.execute(-244302203, """DELETE FROM documentCacheMetadata WHERE sid = ? OR uniqueName = ?""", 2) {
      bindString(1, sidOrUniqueName)
      bindString(2, sidOrUniqueName)
    }
    notifyQueries(-244302203) { database.documentMetadataQueries.selectByUniqueName + database.documentMetadataQueries.selectBySid + database.documentMetadataQueries.selectCount }
  }

  override fun cleanupWithLimit(value: Long) {
    // Removes the value rows with the lowest rowids; for example, 10 deletes the ten lowest and a
    // value of 0 deletes nothing.
    driver.execute(-271918217, """
    |DELETE FROM documentCacheMetadata WHERE rowid IN (
    |  SELECT rowid FROM documentCacheMetadata ORDER BY rowid LIMIT ?
    |)
    """.trimMargin(), 1) {
      bindLong(1, value)
    }
    notifyQueries(-271918217) { database.documentMetadataQueries.selectByUniqueName + database.documentMetadataQueries.selectBySid + database.documentMetadataQueries.selectCount }
  }

  /**
   * Inner class, so it can use the enclosing driver and register its listeners in selectBySid; sid
   * is bound again on each execution.
   */
  private inner class SelectBySidQuery<out T : Any>(
    val sid: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectBySid, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(1335777909,
        """SELECT * FROM documentCacheMetadata WHERE sid = ?""", 1) {
      bindString(1, sid)
    }

    override fun toString(): String = "DocumentMetadata.sq:selectBySid"
  }

  private inner class SelectByUniqueNameQuery<out T : Any>(
    val uniqueName: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectByUniqueName, mapper) {
    /**
     * Passes null instead of a fixed identifier, since the SQL text differs between the two forms
     * built below.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null,
        """SELECT * FROM documentCacheMetadata WHERE uniqueName ${if (uniqueName == null) "IS" else "="} ?""",
        1) {
      bindString(1, uniqueName)
    }

    override fun toString(): String = "DocumentMetadata.sq:selectByUniqueName"
  }
}
