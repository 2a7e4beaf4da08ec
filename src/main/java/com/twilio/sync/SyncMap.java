package com.twilio.sync;

import java.util.Date;

import org.json.JSONObject;

/**
 * An interface that represents a collection of items based on a JSON data structure.
 */
public interface SyncMap {
    /**
     * The constant value meaning infinite ttl for a sync map or an item.
     */
    int INFINITE_DURATION = 0;

    /**
     * Represents the query result ordering options.
     */
    public enum QueryOrder {
        /**
         * Elements are ordered in order of increasing key.
         */
        ASCENDING(0),

        /**
         * Elements are ordered in order of decreasing key.
         */
        DESCENDING(1);

        private final int value;

        /**
         * A constructor for the enum value.
         *
         * @param value numerical unique identifier for the enum.
         */
        QueryOrder(int value) {
            this.value = value;
        }

        /**
         * Returns the numerical identifier for the enum value.
         *
         * @return numerical identifier for the enum value.
         */
        int getValue() {
            return value;
        }

        static QueryOrder fromInt(int value) {
            for (QueryOrder t : values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Represents the query options for the map.
     */
    public interface QueryOptions {
        /**
         * Defines the key range for the query result.
         *
         * @param key query item keys;
         *            queried items will only contain keys that are lexicographically after the specified start key.
         * @return the enclosing {@link QueryOptions} object
         */
        QueryOptions withStartPosition(String key);

        /**
         * Defines the ordering of the query result.
         *
         * @param order  order to apply to the query result
         * @return the enclosing {@link QueryOptions} object
         */
        QueryOptions withQueryOrder(QueryOrder order);

        /**
         * Sets the maximum page size.  The size must be a positive integer.
         *
         * @param size max number of items per page  to return
         * @throws IllegalArgumentException if size is not a positive integer
         * @return the enclosing {@link QueryOptions} object
         */
        QueryOptions withPageSize(long size);
    }

    /**
     * Represents a sync map item.
     */
    public interface Item {
        /**
         * The constant value meaning infinite ttl for an item.
         */
        int INFINITE_DURATION = 0;

        /**
         * Returns the key of the item.
         *
         * @return key of the item
         */
        String getKey();

        /**
         * Returns the data of this item.
         *
         * @return JSONObject containing the custom attributes with which the item was created
         */
        JSONObject getData();

        /**
         * Returns the last updated date of this item.
         *
         * @return {@link Date} object containing the date and time the item was last updated
         */
        Date getDateUpdated();

        /**
         * An interface that represents a metadata of an item.
         *
         * <p> Use this interface to pass non-data associated information.
         */
        public static interface Metadata {
            /**
             * Creates a metadata associated with a lifetime in seconds.  The zero value corresponds
             * to infinite.
             *
             * @param duration the lifetime (Time To Live) in seconds. Zero means infinite.
             * @return the Metadata object
             */
            static Metadata withTtl(int duration) {
                return SyncMapImpl.ItemImpl.MetadataImpl.withTtl(duration);
            }
        }
    }

    /**
     * Returns the unique Twilio identifier for this map.
     *
     * @return unique Twilio identifier for this map
     */
    String getSid();

    /**
     * Returns the unique developer defined name for this map.
     *
     * @return unique developer defined name for this map
     */
    String getUniqueName();

    /**
     * Returns the last updated date of this map.
     *
     * @return {@link Date} object containing the date and time the collection was last updated
     */
    Date getDateUpdated();

    /**
     * Get the item with the given key.
     *
     * <p> In the event of the successful operation the given {@code onSuccess} callback returns
     * the item result.
     * In case of a failure the appropriate failure callback is invoked.
     *
     * @param itemKey the key of the item to be retrieved
     * @param onSuccess {@link SuccessListener} that will be called with {@link Item} after
     *        successful operation
     */
    void getItem(String itemKey, SuccessListener<Item> onSuccess);

    /**
     * Updates the data of the existing item with the given key with the default ttl value.
     *
     * <p> If the item with the given key does not exist it gets created with an key equal
     * to the given {@code itemKey} value.
     * In this case the returned item will contain given values.
     *
     * <p> In the event of the successful operation the given {@code onSuccess} callback returns
     * the item result.
     * In case of a failure the appropriate failure callback is invoked.
     *
     * @param itemKey the key of the item to update its data
     * @param itemData JSONObject containing the custom attributes the item is created with
     * @param onSuccess {@link SuccessListener} that will be called with {@link Item} after
     *        successful operation
     */
    void setItem(String itemKey, JSONObject itemData, SuccessListener<Item> onSuccess);

    /**
     * Updates the data of the existing item with the given key with the given metadata.
     *
     * <p> If the item with the given key does not exist it gets created with an key equal
     * to the given {@code itemKey} value.
     * In this case the returned item will contain given values.
     *
     * <p> In the event of the successful operation the given {@code onSuccess} callback returns
     * the item result.
     * In case of a failure the appropriate failure callback is invoked.
     *
     * @param itemKey the key of the item to update its data
     * @param itemData JSONObject containing the custom attributes the item is created with
     * @param metadata an object holding the item metadata
     * @param onSuccess {@link SuccessListener} that will be called with {@link Item} after
     *        successful operation
     */
    void setItem(String itemKey,
                 JSONObject itemData,
                 Item.Metadata metadata,
                 SuccessListener<Item> onSuccess);

    /**
     * Attempts to safely update this item remotely.
     *
     * <p> To safely update the item's value without a conflict, we need to make remotely fetch
     * the current value of the item, create a new JSON data object based on the current value
     * and then make a request to remotely update the item with the new value.  If the remote value
     * at the time the update request reaches the server does not match the old value of the item,
     * the operation will be retried until it succeeds or a defined maximum number of retries is
     * reached.
     *
     * <p> If there is a network or an internal service failure, this method will return an error.
     *
     * @param itemKey the key of the item to update its data
     * @param mutator the specified data mutator.  Use this to modify a copy of the data.
     * @param onSuccess {@link SuccessListener} that will be called with {@link Item} after
     *        successful operation
     */
    void mutateItem(String itemKey, SyncMutator mutator, SuccessListener<Item> onSuccess);

    /**
     * Attempts to safely update this item remotely with the given metadata.
     *
     * <p> To safely update the item's value without a conflict, we need to make remotely fetch
     * the current value of the item, create a new JSON data object based on the current value
     * and then make a request to remotely update the item with the new value.  If the remote value
     * at the time the update request reaches the server does not match the old value of the item,
     * the operation will be retried until it succeeds or a defined maximum number of retries is
     * reached.
     *
     * <p> If there is a network or an internal service failure, this method will return an error.
     *
     * @param itemKey the key of the item to update its data
     * @param mutator the specified data mutator.  Use this to modify a copy of the data.
     * @param metadata an object holding the item metadata
     * @param onSuccess {@link SuccessListener} that will be called with {@link Item} after
     *        successful operation
     */
    void mutateItem(String itemKey,
                    SyncMutator mutator,
                    Item.Metadata metadata,
                    SuccessListener<Item> onSuccess);

    /**
     * Updates the ttl for this map.
     *
     * <p> In the event of the successful operation the given {@code onSuccess} callback is invoked.
     * In case of a failure the appropriate failure callback is invoked.
     *
     * @param ttl a new lifetime (Time To Live) in seconds. Zero means infinite.
     * @param onSuccess {@link SuccessListener} that will be called after successful operation
     */
    void setTtl(int ttl, SuccessListener<Void> onSuccess);

    /**
     * Updates the ttl for an item with the given key.
     *
     * <p> In the event of the successful operation the given {@code onSuccess} callback is invoked.
     * In case of a failure the appropriate failure callback is invoked.
     *
     * @param itemKey the key of the targeted item
     * @param ttl a new lifetime (Time To Live) in seconds. Zero means infinite.
     * @param onSuccess {@link SuccessListener} that will be called after successful operation
     */
    void setItemTtl(String itemKey, int ttl, SuccessListener<Void> onSuccess);

    /**
     * Removes the item with the given key from the collection.
     *
     * @param itemKey key of the item to remove
     * @param onSuccess {@link SuccessListener} that will be called after successful operation
     */
    void removeItem(String itemKey, SuccessListener<Void> onSuccess);

    /**
     * Requests a {@link SyncMapIterator} for this collection.
     * {@link SyncMapIterator} allows cached iteration over the elements of this collection.
     * {@link SyncMapIterator} has a notion of a current element it points to.
     *
     * <p> An initial reference to the current element is returned when the iterator is initially
     * requested.
     * To advance to the next element within this iterator's frame {@link SyncMapIterator} uses
     * {@link SyncMapIterator#requestNextItem(SuccessListener)} method.
     * In the event of the successful operation the given {@code onSuccess} callback
     * returns an instance of {@link SyncMapIterator}.
     * In case of a failure the appropriate failure callback is invoked.
     *
     * @param onSuccess {@link SuccessListener} that will be called with {@link SyncMapIterator}
     *        after successful operation
     */
    void getItems(SuccessListener<SyncMapIterator> onSuccess);

    /**
     * Creates a {@link QueryOptions} object.
     *
     * <p> Use {@link QueryOptions} to restrict query results to a specific key range.
     * {@link QueryOptions} also allow to specify order in which query results are set or to
     * customize result set max size (page size).
     *
     * @return object representing the query options
     */
    QueryOptions queryOptions();

    /**
     * Queries the map item data from the beginning by key in order as defined
     * by the queryOrder parameter.
     *
     * <p> In the event of the successful operation the given {@code onSuccess} callback
     * returns an instance of {@link SyncMapPaginator}.
     * In case of a failure the appropriate failure callback is invoked.
     *
     * @param queryOptions query result set specifications
     * @param onSuccess {@link SuccessListener} that will be called with {@link SyncMapPaginator}
     *        after successful operation
     */
    void queryItems(QueryOptions queryOptions, SuccessListener<SyncMapPaginator> onSuccess);

    /**
     * Removes the entire collection from Sync.  If this collection and all of its content
     * is not explicitly created in Sync (i.e. all accessors use open_or_create) the server
     * may re-create this collection if it is requested again in the future.
     *
     * @param onSuccess {@link SuccessListener} that will be called after successful operation
     */
    public void removeMap(SuccessListener<Void> onSuccess);
}
