/*
 * Defines the cache database as a transactional set of query objects, one per group of cached
 * documents, lists, maps, streams, links and vacuuming. The companion ties construction together:
 * its schema describes the tables a driver needs, and invoke combines such a driver with one
 * column adapter per cached table to produce the instance through the newInstance extension.
 */
package com.twilio.sync.cache.persistent

import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver
import com.twilio.sync.cache.persistent.syncandroidkt.newInstance
import com.twilio.sync.cache.persistent.syncandroidkt.schema
import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.DocumentMetadataQueries
import com.twilio.sync.sqldelight.cache.persistent.LinksQueries
import com.twilio.sync.sqldelight.cache.persistent.ListCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.ListItemCacheData
import com.twilio.sync.sqldelight.cache.persistent.ListItemDataQueries
import com.twilio.sync.sqldelight.cache.persistent.ListMetadataQueries
import com.twilio.sync.sqldelight.cache.persistent.MapCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.MapItemCacheData
import com.twilio.sync.sqldelight.cache.persistent.MapItemDataQueries
import com.twilio.sync.sqldelight.cache.persistent.MapMetadataQueries
import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.StreamMetadataQueries
import com.twilio.sync.sqldelight.cache.persistent.VacuumQueries

/**
 * Extending Transacter lets callers run several of these query objects' statements inside one
 * transaction.
 */
interface SyncDatabase : Transacter {
    val vacuumQueries: VacuumQueries
    val documentMetadataQueries: DocumentMetadataQueries
    val listMetadataQueries: ListMetadataQueries
    val listItemDataQueries: ListItemDataQueries
    val mapMetadataQueries: MapMetadataQueries
    val mapItemDataQueries: MapItemDataQueries
    val streamMetadataQueries: StreamMetadataQueries
    val linksQueries: LinksQueries

    companion object {
        /**
         * Arguments pass to newInstance in the same order, so each adapter must match its table.
         * Without the operator modifier, callers write SyncDatabase.invoke(...) rather than
         * SyncDatabase(...).
         */
        fun invoke(
            driver: SqlDriver,
            documentCacheMetadataAdapter: DocumentCacheMetadata.Adapter,
            listCacheMetadataAdapter: ListCacheMetadata.Adapter,
            listItemCacheDataAdapter: ListItemCacheData.Adapter,
            mapCacheMetadataAdapter: MapCacheMetadata.Adapter,
            mapItemCacheDataAdapter: MapItemCacheData.Adapter,
            streamCacheMetadataAdapter: StreamCacheMetadata.Adapter
        ): SyncDatabase = SyncDatabase::class.newInstance(
            driver,
            documentCacheMetadataAdapter,
            listCacheMetadataAdapter,
            listItemCacheDataAdapter,
            mapCacheMetadataAdapter,
            mapItemCacheDataAdapter,
            streamCacheMetadataAdapter
        )

        /**
         * The getter has no backing field, so each access asks the extension for the schema again.
         */
        val schema: SqlDriver.Schema get() = SyncDatabase::class.schema
    }
}
