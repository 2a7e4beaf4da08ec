package com.twilio.sync.client

import com.twilio.sync.entities.SyncMap
import com.twilio.sync.utils.QueryOrder
import com.twilio.sync.utils.SyncIterator
import com.twilio.util.TwilioException
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.serialization.json.JsonObject

/**
 * This is the entry point of the Maps APIs.
 * From this interface you can perform the following operations on Maps:
 * - [create], [openOrCreate], [openExisting], [remove]
 * You can also perform operations related to [SyncMap.Item], for example:
 * - [setMapItem], [mutateMapItem], [removeMapItem], [queryItems]
 *
 */
public interface Maps {
    /**
     * Create a SyncMap with a given [uniqueName].
     * If the [uniqueName] is not provided, it is generated server-side.
     * @param uniqueName the unique name [String] of the SyncMap.
     * @param ttl the [Duration] for which the map will exist
     * @return a [SyncMap] object.
     * @throws TwilioException if this Map cannot be created.
     */
    @Throws(TwilioException::class, CancellationException::class)
    public suspend fun create(
        uniqueName: String? = null,
        ttl: Duration = Duration.INFINITE
    ): SyncMap

    /**
     * Open, or if it doesn't exist, then create a SyncMap with a given [uniqueName].
     * @param uniqueName the unique name [String] of the SyncMap.
     * @param ttl the [Duration] for which the map will exist
     * @return a [SyncMap] object.
     * @throws TwilioException if this Map cannot be created.
     */
    @Throws(TwilioException::class, CancellationException::class)
    public suspend fun openOrCreate(
        uniqueName: String,
        ttl: Duration = Duration.INFINITE
    ): SyncMap

    /**
     * Open an existing SyncMap with a given [sidOrUniqueName].
     * @param sidOrUniqueName the unique name or sid [String] of the SyncMap.
     * @return a [SyncMap] object.
     * @throws TwilioException if the Sync Map cannot be opened.
     */
    @Throws(TwilioException::class, CancellationException::class)
    public suspend fun openExisting(sidOrUniqueName: String): SyncMap

    /**
     * Updates the time-to-live of a SyncMap with a given [sidOrUniqueName].
     * @param sidOrUniqueName the unique name or sid [String] of the SyncMap.
     * @param ttl the new time-to-live [Duration].
     * @throws TwilioException if the SyncMap's time-to-live cannot be updated.
     */
    @Throws(TwilioException::class, CancellationException::class)
    public suspend fun setTtl(sidOrUniqueName: String, ttl: Duration)

    /**
     * Remove a SyncMap with a given [sidOrUniqueName]
     * @param sidOrUniqueName the unique name or sid [String] of the SyncMap.
     * @throws TwilioException if the SyncMap cannot be removed.
     */
    @Throws(TwilioException::class, CancellationException::class)
    public suspend fun remove(sidOrUniqueName: String)

    /**
     * Get a [SyncMap.Item] with a given [itemKey] from a SyncMap with [mapSidOrUniqueName].
     * @param mapSidOrUniqueName the sid or unique name of the Sync Map.
     * @param itemKey the key of the item to get.
     * @param useCache the flag if the cache should be used.
     * @return a [SyncMap.Item] object.
     * @throws TwilioException
     * if the item cannot be fetched or does not exist.
     */
    @Throws(TwilioException::class, CancellationException::class)
    public suspend fun getMapItem(
        mapSidOrUniqueName: String,
        itemKey: String,
        useCache: Boolean = true
    ): SyncMap.Item

    /**
     * Set a [SyncMap.Item] with a given [itemKey] in a SyncMap with [mapSidOrUniqueName].
     * When using this function do not use it to update the data after the item fetch. Please, make
     * sure that you are using [mutateMapItem] instead.
     *
     * @param mapSidOrUniqueName the sid or unique name of the Sync Map.
     * @param itemKey the key of the item to set.
     * @param itemData the data of the item to set.
     * @return a [SyncMap.Item] object.
     * @throws TwilioException if the Map Item cannot be set.
     * @see [mutateMapItem]
     */
    @Throws(TwilioException::class, CancellationException::class)
    public suspend fun setMapItem(
        mapSidOrUniqueName: String,
        itemKey: String,
        itemData: JsonObject
    ): SyncMap.Item

    /**
     * Set a [SyncMap.Item] with a given [itemKey] in a SyncMap with [mapSidOrUniqueName].
     * When using this function do not use it to update the data after the item fetch. Please, make
     * sure that you are using [mutateMapItemWithTtl] instead.
     *
     * @param mapSidOrUniqueName the sid or unique name of the Sync Map.
     * @param itemKey the key of the item to set.
     * @param itemData the data of the item to set.
     * @param ttl the time-to-live of the item to set.
     * @return a [SyncMap.Item] object.
     * @throws TwilioException if the Map Item cannot be set.
     * @see [mutateMapItemWithTtl]
     */
    @Throws(TwilioException::class, CancellationException::class)
    public suspend fun setMapItemWithTtl(
        mapSidOrUniqueName: String,
        itemKey: String,
        itemData: JsonObject,
        ttl: Duration
    ): SyncMap.Item

    /**
     * Mutate a [SyncMap.Item] with a given [itemKey] in a SyncMap with [mapSidOrUniqueName].
     * @param mapSidOrUniqueName the sid or unique name of the Sync Map.
     * @param itemKey the key of the item to mutate.
     * @param mutator the function that produces new item data from the current data.
     * @return a [SyncMap.Item] object.
     */
    @Throws(TwilioException::class, CancellationException::class)
    public suspend fun mutateMapItem(
        mapSidOrUniqueName: String,
        itemKey: String,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncMap.Item

    /**
     * Mutate a [SyncMap.Item] with a given [itemKey] in a SyncMap with [mapSidOrUniqueName]
     * and set its time-to-live.
     * @param mapSidOrUniqueName the sid or unique name of the Sync Map.
     * @param itemKey the key of the item to mutate.
     * @param ttl the time-to-live of the item.
     * @param mutator the function that produces new item data from the current data.
     * @return a [SyncMap.Item] object.
     */
    @Throws(TwilioException::class, CancellationException::class)
    public suspend fun mutateMapItemWithTtl(
        mapSidOrUniqueName: String,
        itemKey: String,
        ttl: Duration,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncMap.Item

    /**
     * Remove a [SyncMap.Item] with a [itemKey] from a SyncMap with [mapSidOrUniqueName].
     * @param mapSidOrUniqueName the sid or unique name of the Sync Map.
     * @param itemKey the key of the item to remove.
     * @throws TwilioException if the Map Item cannot be removed.
     */
    @Throws(TwilioException::class, CancellationException::class)
    public suspend fun removeMapItem(mapSidOrUniqueName: String, itemKey: String)

    /**
     * Get all [SyncMap.Item] information for a SyncMap with [mapSidOrUniqueName].
     * The result of the query is returned as paginated pages. This function returns paginator object,
     * which can fetch the pages as in a regular iterator.
     * @param mapSidOrUniqueName the sid or unique name of the Sync Map.
     * @param startKey the key to start from.
     * @param includeStartKey the flag if the result should include the start key.
     * @param queryOrder the [QueryOrder] of the result.
     * @param pageSize the size of the page.
     * @param useCache the flag if the cache should be used.
     * @return a paginator [SyncIterator] object with items.
     */
    public fun queryItems(
        mapSidOrUniqueName: String,
        startKey: String? = null,
        includeStartKey: Boolean = true,
        queryOrder: QueryOrder = QueryOrder.Ascending,
        pageSize: Int = 100,
        useCache: Boolean = true
    ): SyncIterator<SyncMap.Item>
}
