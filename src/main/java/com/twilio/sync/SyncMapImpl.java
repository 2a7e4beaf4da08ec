/*
 * Implements the map contract on top of a native map handle, keyed by strings: each operation
 * first checks that the object has not been disposed, then wraps the caller's listener in a
 * SuccessListenerForwarder and passes the request and the handle to a static Bridge method. Item
 * metadata reaches Bridge only as a nullable TTL from ttlOf. Query options become a nullable start
 * key, a descending flag and a page size. Once dispose has closed the handle, operations that call
 * checkDisposed throw IllegalStateException.
 */
package com.twilio.sync;

import com.twilio.sync.internal.Bridge;
import com.twilio.sync.internal.Handle;
import com.twilio.sync.internal.SuccessListenerForwarder;

import java.util.Date;

import org.json.JSONObject;

class SyncMapImpl implements SyncMap, Disposable {
    /**
     * The native map entity: the getters read through it and every Bridge call receives it.
     */
    private final Handle<com.twilio.sync.entities.SyncMap> nativeHandle;
    /**
     * Set only after dispose has closed the handle; checked by checkDisposed.
     */
    private boolean isDisposed = false;

    /**
     * Item snapshot with final fields; data holds the given JSONObject, so changes to that object
     * show through getData.
     */
    public static class ItemImpl implements Item {
        private final String key;
        private final JSONObject data;
        private final Date dateUpdated;

        /**
         * Holds the TTL in seconds given to withTtl, unchecked; ttlOf reads the field directly.
         */
        public static class MetadataImpl implements Metadata {
            private int ttl;

            private MetadataImpl(int duration) {
                ttl = duration;
            }

            public static Metadata withTtl(int duration) {
                return new MetadataImpl(duration);
            }
        }

        public ItemImpl(String key, JSONObject data, Date dateUpdated) {
            this.key = key;
            this.data = data;
            this.dateUpdated = dateUpdated;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public JSONObject getData() {
            return data;
        }

        @Override
        public Date getDateUpdated() {
            return dateUpdated;
        }
    }

    /**
     * Mutable builder whose with-methods return this for chaining; it starts as ascending order,
     * page size 100 and no start key.
     */
    public static class QueryOptionsImpl implements QueryOptions {
        private String startPosition = "";
        private QueryOrder queryOrder;
        private long pageSize;
        /**
         * The flag, not the start key's content, decides whether a start key is sent;
         * nativeQueryItems sends null when it is false.
         */
        private boolean startPositionSet = false;

        private QueryOptionsImpl() {
            this.queryOrder = QueryOrder.ASCENDING;
            this.pageSize = 100L;
        }

        @Override
        public QueryOptions withStartPosition(String key) {
            // A null or empty key clears the flag, so a start key set earlier is kept in the field
            // but no longer sent; withStartPosition("b") followed by withStartPosition(null) sends
            // null.
            if (key == null || key.isEmpty()) {
                startPositionSet = false;
                return this;
            } else {
                startPosition = key;
                startPositionSet = true;
                return this;
            }
        }

        @Override
        public QueryOptions withQueryOrder(QueryOrder order) {
            // Stored as given; getQueryOrder calls getValue on it when the query is sent.
            queryOrder = order;
            return this;
        }

        @Override
        public QueryOptions withPageSize(long size) {
            // Zero or negative sizes throw and keep the earlier size; withPageSize(1) is the
            // smallest size accepted.
            if (size > 0) {
                pageSize = size;
                return this;
            } else {
                throw new IllegalArgumentException(
                        "Invalid pageSize parameter. Expected a positive integer, was: " + size);
            }
        }

        private String getStartPosition() {
            return startPosition;
        }

        private boolean hasStartPosition() {
            return startPositionSet;
        }

        /**
         * Numeric code of the order widened to long; nativeQueryItems compares it with
         * DESCENDING's code.
         */
        private long getQueryOrder() {
            return queryOrder.getValue();
        }

        private long getPageSize() {
            return pageSize;
        }
    }

    /**
     * dispose later closes this handle through Bridge.close.
     */
    protected SyncMapImpl(Handle<com.twilio.sync.entities.SyncMap> handle) {
        nativeHandle = handle;
    }

    /**
     * Builds an ItemImpl from a native entity item, converting its data and date through Bridge;
     * static, so it needs no map instance.
     */
    static Item toItem(com.twilio.sync.entities.SyncMap.Item item) {
        return new ItemImpl(item.getKey(), Bridge.toJSONObject(item.getData()),
                Bridge.toDate(item.getDateUpdated()));
    }

    @Override
    public String getSid() {
        return nativeHandle.getEntity().getSid();
    }

    @Override
    public String getUniqueName() {
        return nativeHandle.getEntity().getUniqueName();
    }

    @Override
    public Date getDateUpdated() {
        return Bridge.toDate(nativeHandle.getEntity().getDateUpdated());
    }

    @Override
    public void getItem(String itemKey, final SuccessListener<Item> onSuccess) {
        // Checked first, so a disposed map throws on the caller's thread and the listener is never
        // called.
        checkDisposed("getItem");
        nativeGetItem(itemKey, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void setItem(String itemKey, JSONObject itemData, final SuccessListener<Item> onSuccess) {
        checkDisposed("setItem");
        // Null metadata makes ttlOf return null, so Bridge gets no TTL, unlike an explicit zero,
        // which the interface treats as infinite.
        nativeSetItem(itemKey, itemData, null, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void setItem(String itemKey,
                        JSONObject itemData,
                        Item.Metadata metadata,
                        final SuccessListener<Item> onSuccess) {
        checkDisposed("setItem");
        nativeSetItem(itemKey, itemData, metadata, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void mutateItem(String itemKey,
                           SyncMutator mutator,
                           final SuccessListener<Item> onSuccess) {
        checkDisposed("mutateItem");
        // As with setItem, the overload without metadata sends a null TTL.
        nativeMutateItem(itemKey, mutator, null, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void mutateItem(String itemKey,
                           SyncMutator mutator,
                           Item.Metadata metadata,
                           SuccessListener<Item> onSuccess) {
        checkDisposed("mutateItem");
        nativeMutateItem(itemKey, mutator, metadata, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void setTtl(int ttl, final SuccessListener<Void> onSuccess) {
        checkDisposed("setTtl");
        nativeSetTtl(ttl, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void setItemTtl(String itemKey, int ttl, final SuccessListener<Void> onSuccess) {
        checkDisposed("setItemTtl");
        nativeSetItemTtl(itemKey, ttl, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void removeItem(String itemKey, final SuccessListener<Void> onSuccess) {
        checkDisposed("removeItem");
        nativeRemoveItem(itemKey, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void getItems(SuccessListener<SyncMapIterator> onSuccess) {
        checkDisposed("getItems");
        nativeGetItems(new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public QueryOptions queryOptions() {
        // A fresh instance per call so settings never carry from one query into the next.
        return new QueryOptionsImpl();
    }

    @Override
    public void queryItems(QueryOptions queryOptions, SuccessListener<SyncMapPaginator> onSuccess) {
        checkDisposed("queryItems");
        nativeQueryItems(queryOptions, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void removeMap(final SuccessListener<Void> onSuccess) {
        checkDisposed("removeMap");
        nativeRemoveMap(new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void dispose() {
        // A repeated dispose throws here instead of closing the handle twice.
        checkDisposed("dispose");
        nativeDispose();

        // Set only after closing returns, so a failed close leaves the object usable and dispose
        // callable again.
        isDisposed = true;
    }

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncMap#" + methodName);
        }
    }

    private void nativeDispose() {
        Bridge.close(nativeHandle);
    }

    private void nativeGetItem(String itemKey, SuccessListener<Item> onSuccess) {
        Bridge.getItem(nativeHandle, itemKey, onSuccess);
    }

    private void nativeSetItem(String itemKey,
                                      JSONObject itemData,
                                      Item.Metadata metadata,
                                      SuccessListener<Item> onSuccess) {
        Bridge.setItem(nativeHandle, itemKey, itemData, ttlOf(metadata), onSuccess);
    }

    private void nativeMutateItem(String itemKey,
                                         SyncMutator mutator,
                                         Item.Metadata metadata,
                                         SuccessListener<Item> onSuccess) {
        Bridge.mutateItem(nativeHandle, itemKey, mutator, ttlOf(metadata), onSuccess);
    }

    private void nativeRemoveItem(String itemKey, SuccessListener<Void> onSuccess) {
        Bridge.removeItem(nativeHandle, itemKey, onSuccess);
    }

    private void nativeGetItems(SuccessListener<SyncMapIterator> onSuccess) {
        // Passes the iterator constructor so Bridge can wrap the native cursor in the public
        // iterator type.
        Bridge.getItems(nativeHandle, SyncMapIteratorImpl::new, onSuccess);
    }

    private void nativeQueryItems(QueryOptions queryOptions,
                                         SuccessListener<SyncMapPaginator> onSuccess) {
        // Options must come from queryOptions(); another implementation throws ClassCastException,
        // and null throws NullPointerException at hasStartPosition.
        QueryOptionsImpl options = (QueryOptionsImpl) queryOptions;
        // Defaults give (null, false, 100); withStartPosition("k").withQueryOrder(DESCENDING)
        // gives ("k", true, 100), since the flag is true only for DESCENDING.
        Bridge.queryItems(nativeHandle, options.hasStartPosition() ? options.getStartPosition() : null,
                options.getQueryOrder() == QueryOrder.DESCENDING.getValue(), options.getPageSize(),
                SyncMapPaginatorImpl::new, onSuccess);
    }

    private void nativeSetTtl(int ttl, SuccessListener<Void> onSuccess) {
        Bridge.setTtl(nativeHandle, ttl, onSuccess);
    }

    private void nativeSetItemTtl(String itemKey, int ttl, SuccessListener<Void> onSuccess) {
        Bridge.setItemTtl(nativeHandle, itemKey, ttl, onSuccess);
    }

    private void nativeRemoveMap(SuccessListener<Void> onSuccess) {
        Bridge.remove(nativeHandle, onSuccess);
    }

    private static Integer ttlOf(Item.Metadata metadata) {
        // Null metadata yields null, not zero; any Metadata not created by MetadataImpl.withTtl
        // throws ClassCastException.
        return metadata == null ? null : ((ItemImpl.MetadataImpl) metadata).ttl;
    }
}
