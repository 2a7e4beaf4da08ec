/*
 * Exposes the database schema and its constructor as extension members on SyncDatabase::class, so
 * callers work with the public SyncDatabase interface while the implementation class stays
 * internal. The JvmName annotation fixes the JVM class name that holds these top-level members.
 */
@file:JvmName("SyncDatabaseImplKt")

package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.db.SqlDriver
import com.twilio.sync.cache.persistent.SyncDatabase
import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.ListCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.ListItemCacheData
import com.twilio.sync.sqldelight.cache.persistent.MapCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.MapItemCacheData
import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata
import kotlin.reflect.KClass

/**
 * Always returns the same Schema object, which callers give to a driver so the tables get created.
 */
public val KClass<SyncDatabase>.schema: SqlDriver.Schema
  get() = SyncDatabaseImpl.Schema

/**
 * Passes each argument through in the same order; every adapter must match the custom column types
 * of its table.
 */
public fun KClass<SyncDatabase>.newInstance(
  driver: SqlDriver,
  documentCacheMetadataAdapter: DocumentCacheMetadata.Adapter,
  listCacheMetadataAdapter: ListCacheMetadata.Adapter,
  listItemCacheDataAdapter: ListItemCacheData.Adapter,
  mapCacheMetadataAdapter: MapCacheMetadata.Adapter,
  mapItemCacheDataAdapter: MapItemCacheData.Adapter,
  streamCacheMetadataAdapter: StreamCacheMetadata.Adapter
): SyncDatabase = SyncDatabaseImpl(driver, documentCacheMetadataAdapter, listCacheMetadataAdapter,
    listItemCacheDataAdapter, mapCacheMetadataAdapter, mapItemCacheDataAdapter,
    streamCacheMetadataAdapter)
