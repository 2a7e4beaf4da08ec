/*
 * Builds the SQLDelight database with the column adapters it needs, and derives the per-account
 * database file name. Instant columns are converted to and from epoch-millisecond longs, and
 * JsonObject columns to and from JSON text. createSyncDatabase hands one adapter object per table
 * to the generated SyncDatabase factory.
 */
package com.twilio.sync.cache.persistent

import com.squareup.sqldelight.ColumnAdapter
import com.squareup.sqldelight.db.SqlDriver
import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.ListCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.ListItemCacheData
import com.twilio.sync.sqldelight.cache.persistent.MapCacheMetadata
import com.twilio.sync.sqldelight.cache.persistent.MapItemCacheData
import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata
import com.twilio.util.AccountDescriptor
import java.security.MessageDigest
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Instants are stored as epoch milliseconds. */
internal object InstantColumnAdapter : ColumnAdapter<Instant, Long> {
    /**
     * Nothing below a millisecond is kept, so an instant that is written and then read back may
     * lose its sub-millisecond part.
     */
    override fun decode(databaseValue: Long) = Instant.fromEpochMilliseconds(databaseValue)

    override fun encode(value: Instant) = value.toEpochMilliseconds()
}

/**
 * Data objects are stored as JSON text; decode throws if the stored text is not a JSON object.
 */
internal object JsonObjectColumnAdapter : ColumnAdapter<JsonObject, String> {
    /**
     * parseToJsonElement accepts any JSON value, and jsonObject then rejects anything that is not
     * an object.
     */
    override fun decode(databaseValue: String) = Json.parseToJsonElement(databaseValue).jsonObject

    /**
     * toString gives the compact JSON text of the object.
     */
    override fun encode(value: JsonObject) = value.toString()
}

/**
 * The adapters are passed by position, so each Adapter's arguments must follow the generated
 * column order. For example, document metadata takes three instant columns and then one JSON
 * column, while stream metadata takes a single instant column.
 */
internal fun createSyncDatabase(driver: SqlDriver): SyncDatabase = SyncDatabase.invoke(
    driver,
    DocumentCacheMetadata.Adapter(InstantColumnAdapter, InstantColumnAdapter, InstantColumnAdapter, JsonObjectColumnAdapter),
    ListCacheMetadata.Adapter(InstantColumnAdapter, InstantColumnAdapter, InstantColumnAdapter),
    ListItemCacheData.Adapter(InstantColumnAdapter, InstantColumnAdapter, InstantColumnAdapter, JsonObjectColumnAdapter),
    MapCacheMetadata.Adapter(InstantColumnAdapter, InstantColumnAdapter, InstantColumnAdapter),
    MapItemCacheData.Adapter(InstantColumnAdapter, InstantColumnAdapter, InstantColumnAdapter, JsonObjectColumnAdapter),
    StreamCacheMetadata.Adapter(InstantColumnAdapter),
)

internal const val DATABASE_NAME_PREFIX = "sync_cache_"

/** One database per account; the identity is hashed as it may hold characters a file name can't. */
fun getDatabaseName(accountDescriptor: AccountDescriptor): String = with(accountDescriptor) {
    // SHA-256 gives 32 bytes, and "%02x" writes each byte as two lowercase hex digits, with
    // negative bytes shown unsigned. The hash is therefore always 64 characters, giving a name of
    // the form sync_cache_<accountSid>_<instanceSid>_<hash>.db.
    val identityHash = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
        .joinToString("") { "%02x".format(it) }
    "$DATABASE_NAME_PREFIX${accountSid}_${instanceSid}_$identityHash.db"
}
