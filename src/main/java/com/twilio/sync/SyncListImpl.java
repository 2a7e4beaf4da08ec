/*
 * Implements the list contract on top of a native list handle: each operation first checks that
 * the object has not been disposed, then wraps the caller's listener in a SuccessListenerForwarder
 * and passes the request and the handle to a static Bridge method. Item metadata reaches Bridge
 * only as a nullable TTL produced by ttlOf. Query options are unpacked into a nullable start
 * index, a descending flag and a page size. After dispose closes the handle, every operation that
 * calls checkDisposed throws IllegalStateException instead of reaching Bridge.
 */
package com.twilio.sync;

import com.twilio.sync.internal.Bridge;
import com.twilio.sync.internal.Handle;
import com.twilio.sync.internal.SuccessListenerForwarder;

import java.util.Date;

import org.json.JSONObject;

class SyncListImpl implements SyncList, Disposable {
    /**
     * The native list entity: getSid, getUniqueName and getDateUpdated read through it, and every
     * Bridge call receives it.
     */
    private final Handle<com.twilio.sync.entities.SyncList> nativeHandle;
    /**
     * Set only after dispose has closed the handle; checkDisposed reads it to reject later calls.
     */
    private boolean isDisposed = false;

    /**
     * Item snapshot with final fields; data holds the JSONObject passed in, so later changes to
     * that object show through getData.
     */
    public static class ItemImpl implements Item {
        private final long index;
        private final JSONObject data;
        private final Date dateUpdated;

        /**
         * Carries the TTL in seconds given to withTtl; ttlOf reads the field directly, and zero
         * passes through unchanged, which the interface documents as infinite.
         */
        public static class MetadataImpl implements Metadata {
            private int ttl;

            private MetadataImpl(int duration) {
                ttl = duration;
            }

            /**
             * No range check, so any int, negative included, is stored as given.
             */
            public static Metadata withTtl(int duration) {
                return new MetadataImpl(duration);
            }
        }

        public ItemImpl(long index, JSONObject data, Date dateUpdated) {
            this.index = index;
            this.data = data;
            this.dateUpdated = dateUpdated;
        }

        @Override
        public long getIndex() {
            return index;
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
     * Mutable builder: each with-method changes this instance and returns it, so calls chain, e.g.
     * queryOptions().withStartPosition(10).withPageSize(20). It starts as ascending order, page
     * size 100 and no start position.
     */
    public static class QueryOptionsImpl implements QueryOptions {
        /**
         * The 0 here means nothing on its own; startPositionSet tells "start at 0" apart from "not
         * set", because nativeQueryItems sends null when the flag is false.
         */
        private long startPosition = 0;
        private QueryOrder queryOrder;
        private long pageSize;
        private boolean startPositionSet = false;

        private QueryOptionsImpl() {
            this.queryOrder = QueryOrder.ASCENDING;
            this.pageSize = 100L;
        }

        @Override
        public QueryOptions withStartPosition(long index) {
            // Zero is accepted and marks the start as set, so withStartPosition(0) sends 0 rather
            // than null; a negative index throws and leaves the earlier start unchanged.
            if (index >= 0) {
                startPosition = index;
                startPositionSet = true;
                return this;
            } else {
                throw new IllegalArgumentException(
                        "Invalid start position " + index + " requested");
            }
        }

        @Override
        public QueryOptions withQueryOrder(QueryOrder order) {
            // The order is stored as given; getQueryOrder calls getValue on it when the query is
            // sent.
            queryOrder = order;
            return this;
        }

        @Override
        public QueryOptions withPageSize(long size) {
            // Zero or negative sizes throw and keep the earlier size, e.g. withPageSize(0) throws
            // while withPageSize(1) is accepted.
            if (size > 0) {
                pageSize = size;
                return this;
            } else {
                throw new IllegalArgumentException(
                        "Invalid pageSize parameter. Expected a positive integer, was: " + size);
            }
        }

        private long getStartPosition() {
            return startPosition;
        }

        private boolean hasStartPosition() {
            return startPositionSet;
        }

        /**
         * Returns the enum's numeric code widened to long; nativeQueryItems compares it with the
         * code of DESCENDING.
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
    protected SyncListImpl(Handle<com.twilio.sync.entities.SyncList> handle) {
        nativeHandle = handle;
    }

    /**
     * Converts a native entity item into an ItemImpl, turning its data and date into a JSONObject
     * and a Date through Bridge; static, so it needs no list instance.
     */
    static Item toItem(com.twilio.sync.entities.SyncList.Item item) {
        return new ItemImpl(item.getIndex(), Bridge.toJSONObject(item.getData()),
                Bridge.toDate(item.getDateUpdated()));
    }

    @Override
    public String getSid() {
        // Read from the entity on each call rather than cached.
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
    public void addItem(JSONObject itemData, SuccessListener<Item> onSuccess) {
        // Checked before anything else, so a disposed list throws on the caller's thread and the
        // listener is never invoked.
        checkDisposed("addItem");
        // Null metadata makes ttlOf return null, so Bridge receives no TTL at all; this differs
        // from an explicit zero, which the interface treats as infinite.
        nativeAddItem(itemData, null, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void addItem(JSONObject itemData,
                        SyncList.Item.Metadata metadata,
                        SuccessListener<Item> onSuccess) {
        checkDisposed("addItem");
        nativeAddItem(itemData, metadata, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void getItem(long itemIndex, SuccessListener<Item> onSuccess) {
        checkDisposed("getItem");
        nativeGetItem(itemIndex, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void setItem(long itemIndex, JSONObject itemData, SuccessListener<Item> onSuccess) {
        checkDisposed("setItem");
        nativeSetItem(itemIndex, itemData, null, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void setItem(long itemIndex,
                        JSONObject itemData,
                        SyncList.Item.Metadata metadata,
                        SuccessListener<Item> onSuccess) {
        checkDisposed("setItem");
        nativeSetItem(itemIndex, itemData, metadata, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void mutateItem(long itemIndex, SyncMutator mutator, SuccessListener<Item> onSuccess) {
        checkDisposed("mutateItem");
        // As with addItem, the overload without metadata sends a null TTL.
        nativeMutateItem(itemIndex, mutator, null, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void mutateItem(long itemIndex,
                           SyncMutator mutator,
                           Item.Metadata metadata,
                           SuccessListener<Item> onSuccess) {
        checkDisposed("mutateItem");
        nativeMutateItem(itemIndex, mutator, metadata, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void removeItem(long itemIndex, SuccessListener<Void> onSuccess) {
        checkDisposed("removeItem");
        nativeRemoveItem(itemIndex, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void getItems(SuccessListener<SyncListIterator> onSuccess) {
        checkDisposed("getItems");
        nativeGetItems(new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public QueryOptions queryOptions() {
        // A fresh instance per call, so settings from one query never carry into another; the
        // handle is not touched here.
        return new QueryOptionsImpl();
    }

    @Override
    public void queryItems(QueryOptions queryOptions, SuccessListener<SyncListPaginator> onSuccess) {
        checkDisposed("queryItems");
        nativeQueryItems(queryOptions, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void setTtl(int ttl, SuccessListener<Void> onSuccess) {
        checkDisposed("setTtl");
        nativeSetTtl(ttl, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void setItemTtl(long itemIndex, int ttl, SuccessListener<Void> onSuccess) {
        checkDisposed("setItemTtl");
        nativeSetItemTtl(itemIndex, ttl, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void removeList(final SuccessListener<Void> onSuccess) {
        checkDisposed("removeList");
        nativeRemoveList(new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void dispose() {
        // A second dispose throws here instead of closing the handle twice.
        checkDisposed("dispose");
        nativeDispose();

        // Set only after nativeDispose returns, so if closing throws, the flag stays false and
        // dispose can be called again.
        isDisposed = true;
    }

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncList#" + methodName);
        }
    }

    private void nativeDispose() {
        Bridge.close(nativeHandle);
    }

    private void nativeAddItem(JSONObject itemData,
                                      SyncList.Item.Metadata metadata,
                                      SuccessListener<Item> onSuccess) {
        Bridge.addItem(nativeHandle, itemData, ttlOf(metadata), onSuccess);
    }

    private void nativeGetItem(long itemIndex, SuccessListener<SyncList.Item> onSuccess) {
        Bridge.getItem(nativeHandle, itemIndex, onSuccess);
    }

    private void nativeSetItem(long itemIndex,
                                      JSONObject itemData,
                                      SyncList.Item.Metadata metadata,
                                      SuccessListener<SyncList.Item> onSuccess) {
        Bridge.setItem(nativeHandle, itemIndex, itemData, ttlOf(metadata), onSuccess);
    }

    private void nativeMutateItem(long itemIndex,
                                         SyncMutator mutator,
                                         SyncList.Item.Metadata metadata,
                                         SuccessListener<SyncList.Item> onSuccess) {
        Bridge.mutateItem(nativeHandle, itemIndex, mutator, ttlOf(metadata), onSuccess);
    }

    private void nativeRemoveItem(long itemIndex, SuccessListener<Void> onSuccess) {
        Bridge.removeItem(nativeHandle, itemIndex, onSuccess);
    }

    private void nativeGetItems(SuccessListener<SyncListIterator> onSuccess) {
        // Passes the iterator constructor as a factory so that Bridge can wrap the native cursor
        // in the public iterator type.
        Bridge.getItems(nativeHandle, SyncListIteratorImpl::new, onSuccess);
    }

    private void nativeQueryItems(QueryOptions queryOptions,
                                         SuccessListener<SyncListPaginator> onSuccess) {
        // The options must come from queryOptions(): any other QueryOptions implementation throws
        // ClassCastException here, and a null argument throws NullPointerException at
        // hasStartPosition.
        QueryOptionsImpl options = (QueryOptionsImpl) queryOptions;
        // An unset start becomes null and a set one is boxed; the order becomes a flag that is
        // true only for DESCENDING. Defaults give (null, false, 100);
        // withStartPosition(5).withQueryOrder(DESCENDING) gives (5, true, 100).
        Bridge.queryItems(nativeHandle, options.hasStartPosition() ? options.getStartPosition() : null,
                options.getQueryOrder() == QueryOrder.DESCENDING.getValue(), options.getPageSize(),
                SyncListPaginatorImpl::new, onSuccess);
    }

    private void nativeSetTtl(int ttl, SuccessListener<Void> onSuccess) {
        Bridge.setTtl(nativeHandle, ttl, onSuccess);
    }

    private void nativeSetItemTtl(long itemIndex, int ttl, SuccessListener<Void> onSuccess) {
        Bridge.setItemTtl(nativeHandle, itemIndex, ttl, onSuccess);
    }

    private void nativeRemoveList(SuccessListener<Void> onSuccess) {
        Bridge.remove(nativeHandle, onSuccess);
    }

    private static Integer ttlOf(SyncList.Item.Metadata metadata) {
        // Null metadata yields null rather than zero; any Metadata not created by
        // MetadataImpl.withTtl throws ClassCastException.
        return metadata == null ? null : ((ItemImpl.MetadataImpl) metadata).ttl;
    }
}
