package com.twilio.sync.client

import com.twilio.sync.entities.SyncList
import com.twilio.sync.utils.QueryOrder
import com.twilio.sync.utils.SyncIterator
import com.twilio.util.TwilioException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlinx.serialization.json.JsonObject

interface Lists {

    /**
     * Create and publish a new list with an option to set its ownership uniqueName. To set the list's ttl see [setTtl].
     *
     * @param uniqueName The list unique id unique to other lists of this SyncClient. NOTE: if omitted or null, a
     *                   unique id is generated and available from [SyncList.uniqueName]. Use
     *                   this unique id to uniquely identify and open your list created.
     * @param ttl list ttl (time to live).
     *
     * @return A [SyncList] that is definitely ready.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun create(uniqueName: String? = null, ttl: Duration = Duration.INFINITE): SyncList

    /**
     * Either create a [SyncList] and publish a new list, or if it exists, open it.
     *
     * @param uniqueName The list unique id unique to other lists of this SyncClient.
     * @param ttl list ttl (time to live).
     *
     * @return A [SyncList] that is definitely ready.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun openOrCreate(uniqueName: String, ttl: Duration = Duration.INFINITE): SyncList

    /**
     * Open an existing [SyncList] for this SyncClient if it exists;
     * otherwise, throws an error.
     *
     * @param sidOrUniqueName The unique name or SID provided either during SyncList creation via
     *                        [create] OR from the [SyncList.uniqueName].
     *
     * @return The existing [SyncList].
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun openExisting(sidOrUniqueName: String): SyncList

    /**
     * Set a time to live (ttl) for an existing list.
     *
     * @param sidOrUniqueName The unique name or SID provided either during SyncList creation via
     *                        [create] OR from the [SyncList.uniqueName].
     * @param ttl list ttl (time to live).
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setTtl(sidOrUniqueName: String, ttl: Duration)

    /**
     * Remove an existing List by [sidOrUniqueName] for this Sync Client.
     *
     * @param sidOrUniqueName The unique name or SID provided either during SyncList creation via
     *                        [create] OR from the [SyncList.uniqueName].
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun remove(sidOrUniqueName: String)

    /**
     * Get a list item.
     *
     * @param listSidOrUniqueName The unique name or SID provided either during SyncList creation via
     *                            [create] OR from the [SyncList.uniqueName].
     * @param itemIndex The index we are looking to retrieve in the list.
     * @param useCache Specifying whether use the [SyncList.Item] already downloaded, if available, or not.
     *
     * @return A [SyncList.Item] at the chosen index.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun getListItem(
        listSidOrUniqueName: String,
        itemIndex: Long,
        useCache: Boolean = true
    ): SyncList.Item

    /**
     * Add a list item to the end of the list.
     *
     * @param listSidOrUniqueName The unique name or SID provided either during SyncList creation via
     *                            [create] OR from the [SyncList.uniqueName].
     * @param itemData The data for the new list item.
     *
     * @return The added list item.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun addListItem(listSidOrUniqueName: String, itemData: JsonObject): SyncList.Item

    /**
     * Add a list item to the end of the list with a chosen ttl.
     *
     * @param listSidOrUniqueName The unique name or SID provided either during SyncList creation via
     *                            [create] OR from the [SyncList.uniqueName].
     * @param itemData The data for the new list item.
     * @param ttl list item's ttl (time to live).
     *
     * @return The added list item.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun addListItemWithTtl(
        listSidOrUniqueName: String,
        itemData: JsonObject,
        ttl: Duration
    ): SyncList.Item

    /**
     * Set (or update) a list item at a chosen index (position).
     *
     * @param listSidOrUniqueName The unique name or SID provided either during SyncList creation via
     *                            [create] OR from the [SyncList.uniqueName].
     * @param itemIndex The index we want to update in the list.
     * @param itemData The new data for a list item at a chosen index in this list.
     *
     * @return The list item with its new data.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setListItem(
        listSidOrUniqueName: String,
        itemIndex: Long,
        itemData: JsonObject
    ): SyncList.Item

    /**
     * Set (or update) a list item at a chosen index (position) with a chosen ttl.
     *
     * @param listSidOrUniqueName The unique name or SID provided either during SyncList creation via
     *                            [create] OR from the [SyncList.uniqueName].
     * @param itemIndex The index we want to update in the list.
     * @param itemData The new data for a list item at a chosen index in this list.
     * @param ttl list item's ttl (time to live).
     *
     * @return The list item with its new data.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setListItemWithTtl(
        listSidOrUniqueName: String,
        itemIndex: Long,
        itemData: JsonObject,
        ttl: Duration
    ): SyncList.Item

    /**
     * Mutate a list item data at a chosen index (position).
     *
     * @param listSidOrUniqueName The unique name or SID provided either during SyncList creation via
     *                            [create] OR from the [SyncList.uniqueName].
     * @param itemIndex The index we want to update in the list.
     * @param [mutator] Lambda to mutate the list item data at the chosen index
     *
     * @return The list item with its new data.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun mutateListItem(
        listSidOrUniqueName: String,
        itemIndex: Long,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncList.Item

    /**
     * Mutate a list item data at a chosen index (position) with a chosen ttl.
     *
     * @param listSidOrUniqueName The unique name or SID provided either during SyncList creation via
     *                            [create] OR from the [SyncList.uniqueName].
     * @param itemIndex The index we want to update in the list.
     * @param ttl list item's ttl (time to live).
     * @param [mutator] Lambda to mutate the list item data at the chosen index
     *
     * @return The list item with its new data.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun mutateListItemWithTtl(
        listSidOrUniqueName: String,
        itemIndex: Long,
        ttl: Duration,
        mutator: suspend (JsonObject) -> JsonObject?
    ): SyncList.Item

    /**
     * Remove any existing item from a chosen list index (position).
     *
     * @param listSidOrUniqueName The unique name or SID provided either during SyncList creation via
     *                            [create] OR from the [SyncList.uniqueName].
     * @param itemIndex The index we want to remove in the list.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun removeListItem(listSidOrUniqueName: String, itemIndex: Long)

    /**
     * Iterate over the items of a list, optionally starting from [startIndex], in pages of [pageSize].
     */
    fun queryItems(
        listSidOrUniqueName: String,
        startIndex: Long? = null,
        includeStartIndex: Boolean = true,
        queryOrder: QueryOrder = QueryOrder.Ascending,
        pageSize: Int = 100,
        useCache: Boolean = true
    ): SyncIterator<SyncList.Item>
}
