/*
 * Builds the SQLite sync cache database as one object. It holds a transacter bound to the driver,
 * the column adapters for each cached entity, and one query object per table group. Each query
 * object is built with this instance and the same driver. The nested Schema reports version 1 and
 * creates seven tables plus four unique indexes on uniqueName. Query objects reach the adapters
 * through this instance, as the stream upsert closure does to encode dateExpires.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.twilio.sync.cache.persistent.SyncDatabase
import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.ListCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.ListItemCacheData
import com.twilio.sync.sqldelight.cache.persistent.MapCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.MapItemCacheData
import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata

/**
 * Adapters are kept as internal fields so that query objects, which receive this instance, can
 * encode and decode custom column types such as expiry dates.
 */
internal class SyncDatabaseImpl(
  driver: SqlDriver,
  internal val documentCacheMetadataAdapter: DocumentCacheMetadata.Adapter,
  internal val listCacheMetadataAdapter: ListCacheMetadata.Adapter,
  internal val listItemCacheDataAdapter: ListItemCacheData.Adapter,
  internal val mapCacheMetadataAdapter: MapCacheMetadata.Adapter,
  internal val mapItemCacheDataAdapter: MapItemCacheData.Adapter,
  internal val streamCacheMetadataAdapter: StreamCacheMetadata.Adapter
) : TransacterImpl(driver),
    SyncDatabase {
  /**
   * Constructor properties are assigned before these initializers run, so each query object
   * already sees every adapter field set when it is handed this instance.
   */
  override val documentMetadataQueries: DocumentMetadataQueriesImpl = DocumentMetadataQueriesImpl(this, driver)

  override val linksQueries: LinksQueriesImpl = LinksQueriesImpl(this, driver)

  override val listItemDataQueries: ListItemDataQueriesImpl = ListItemDataQueriesImpl(this, driver)

  override val listMetadataQueries: ListMetadataQueriesImpl = ListMetadataQueriesImpl(this, driver)

  override val mapItemDataQueries: MapItemDataQueriesImpl = MapItemDataQueriesImpl(this, driver)

  override val mapMetadataQueries: MapMetadataQueriesImpl = MapMetadataQueriesImpl(this, driver)

  override val streamMetadataQueries: StreamMetadataQueriesImpl = StreamMetadataQueriesImpl(this,
      driver)

  override val vacuumQueries: VacuumQueriesImpl = VacuumQueriesImpl(this, driver)

  /**
   * A singleton schema description; version and create must describe the same tables, since one
   * database file is created from it.
   */
  object Schema : SqlDriver.Schema {
    override val version: Int
      get() = 1

    // Each statement runs with a null cache identifier and zero bound parameters. Tables are
    // created before the unique indexes that refer to them.
    override fun create(driver: SqlDriver): Unit {
      driver.execute(null, """
          |CREATE TABLE documentCacheMetadata (
          |  sid TEXT PRIMARY KEY,
          |  uniqueName TEXT,
          |  dateCreated INTEGER NOT NULL,
          |  dateUpdated INTEGER NOT NULL,
          |  dateExpires INTEGER,
          |  revision TEXT NOT NULL,
          |  lastEventId INTEGER NOT NULL,
          |  documentData TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The CHECK (id = 0) together with the primary key allows at most one row, with id 0. The
      // table therefore holds a single record of text columns.
      driver.execute(null, """
          |CREATE TABLE links (
          |  id INTEGER PRIMARY KEY CHECK (id = 0),
          |  subscriptions TEXT NOT NULL,
          |  documents TEXT NOT NULL,
          |  document TEXT NOT NULL,
          |  maps TEXT NOT NULL,
          |  map TEXT NOT NULL,
          |  mapItems TEXT NOT NULL,
          |  mapItem TEXT NOT NULL,
          |  lists TEXT NOT NULL,
          |  list TEXT NOT NULL,
          |  listItems TEXT NOT NULL,
          |  listItem TEXT NOT NULL,
          |  streams TEXT NOT NULL,
          |  stream TEXT NOT NULL,
          |  streamMessages TEXT NOT NULL,
          |  insightsItems TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // List items are keyed by list sid plus item index, so each index appears once per list. The
      // bound and removed flags are stored as integers.
      driver.execute(null, """
          |CREATE TABLE listItemCacheData (
          |  listSid TEXT NOT NULL,
          |  itemIndex INTEGER NOT NULL,
          |  dateCreated INTEGER NOT NULL,
          |  dateUpdated INTEGER NOT NULL,
          |  dateExpires INTEGER,
          |  revision TEXT NOT NULL,
          |  lastEventId INTEGER NOT NULL,
          |  itemData TEXT NOT NULL,
          |  isLeftBound INTEGER NOT NULL,
          |  isRightBound INTEGER NOT NULL,
          |  isRemoved INTEGER NOT NULL,
          |  PRIMARY KEY (listSid, itemIndex)
          |)
          """.trimMargin(), 0)
      // The three range columns default to NULL, which the inline SQL comments define as unknown
      // rather than empty or zero.
      driver.execute(null, """
          |CREATE TABLE listCacheMetadata (
          |  sid TEXT PRIMARY KEY,
          |  uniqueName TEXT,
          |  dateCreated INTEGER NOT NULL,
          |  dateUpdated INTEGER NOT NULL,
          |  dateExpires INTEGER,
          |  revision TEXT NOT NULL,
          |  lastEventId INTEGER NOT NULL,
          |  isEmpty INTEGER DEFAULT NULL, -- null means 'unknown'
          |  beginIndex INTEGER DEFAULT NULL, -- null means 'unknown'
          |  endIndex INTEGER DEFAULT NULL -- null means 'unknown'
          |)
          """.trimMargin(), 0)
      // Map items mirror list items but are keyed by map sid and a text key instead of an integer
      // index.
      driver.execute(null, """
          |CREATE TABLE mapItemCacheData (
          |  mapSid TEXT NOT NULL,
          |  key TEXT NOT NULL,
          |  dateCreated INTEGER NOT NULL,
          |  dateUpdated INTEGER NOT NULL,
          |  dateExpires INTEGER,
          |  revision TEXT NOT NULL,
          |  lastEventId INTEGER NOT NULL,
          |  itemData TEXT NOT NULL,
          |  isLeftBound INTEGER NOT NULL,
          |  isRightBound INTEGER NOT NULL,
          |  isRemoved INTEGER NOT NULL,
          |  PRIMARY KEY (mapSid, key)
          |)
          """.trimMargin(), 0)
      // Matches list metadata, except that the range bounds are text keys rather than integer
      // indexes.
      driver.execute(null, """
          |CREATE TABLE mapCacheMetadata (
          |  sid TEXT PRIMARY KEY,
          |  uniqueName TEXT,
          |  dateCreated INTEGER NOT NULL,
          |  dateUpdated INTEGER NOT NULL,
          |  dateExpires INTEGER,
          |  revision TEXT NOT NULL,
          |  lastEventId INTEGER NOT NULL,
          |  isEmpty INTEGER DEFAULT NULL, -- null means 'unknown'
          |  beginKey TEXT DEFAULT NULL, -- null means 'unknown'
          |  endKey TEXT DEFAULT NULL -- null means 'unknown'
          |)
          """.trimMargin(), 0)
      // Streams keep only sid, unique name and expiry, which are exactly the three values the
      // upsert closure binds.
      driver.execute(null, """
          |CREATE TABLE streamCacheMetadata (
          |  sid TEXT PRIMARY KEY,
          |  uniqueName TEXT,
          |  dateExpires INTEGER
          |)
          """.trimMargin(), 0)
      // In SQLite a UNIQUE index still allows many rows whose uniqueName is NULL, because NULLs
      // count as distinct. A second row with the same non-null name fails to insert.
      driver.execute(null, """
          |CREATE UNIQUE INDEX documentUniqueName ON documentCacheMetadata(uniqueName)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE UNIQUE INDEX listUniqueName ON listCacheMetadata(uniqueName)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE UNIQUE INDEX mapUniqueName ON mapCacheMetadata(uniqueName)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE UNIQUE INDEX streamMetadataUniqueName ON streamCacheMetadata(uniqueName)
          """.trimMargin(), 0)
    }

    // Empty body: with a single schema version there is no upgrade step to run.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int
    ): Unit {
    }
  }
}
