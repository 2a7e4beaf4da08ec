package com.twilio.sync;

import com.twilio.sync.internal.SuccessListenerForwarder;

import java.util.Date;

import org.json.JSONObject;

class SyncMapImpl implements SyncMap, Disposable {
    private long nativeHandle;
    private boolean isDisposed = false;

    public static class ItemImpl implements Item {
        private final String key;
        private final JSONObject data;
        private final Date dateUpdated;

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

    public static class QueryOptionsImpl implements QueryOptions {
        private String startPosition = "";
        private QueryOrder queryOrder;
        private long pageSize;
        private boolean startPositionSet = false;

        private QueryOptionsImpl() {
            this.queryOrder = QueryOrder.ASCENDING;
            this.pageSize = 100L;
        }

        @Override
        public QueryOptions withStartPosition(String key) {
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
            queryOrder = order;
            return this;
        }

        @Override
        public QueryOptions withPageSize(long size) {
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

        private long getQueryOrder() {
            return queryOrder.getValue();
        }

        private long getPageSize() {
            return pageSize;
        }
    }

    protected SyncMapImpl(long handle) {
        nativeHandle = handle;
    }

    @Override
    public native String getSid();

    @Override
    public native String getUniqueName();

    @Override
    public native Date getDateUpdated();

    @Override
    public void getItem(String itemKey, final SuccessListener<Item> onSuccess) {
        checkDisposed("getItem");
        nativeGetItem(itemKey, new SuccessListenerForwarder(onSuccess));
    }

    @Override
    public void setItem(String itemKey, JSONObject itemData, final SuccessListener<Item> onSuccess) {
        checkDisposed("setItem");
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
        checkDisposed("dispose");
        nativeDispose();
        nativeHandle = 0;

        isDisposed = true;
    }

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncMap#" + methodName);
        }
    }

    private native void nativeDispose();

    private native void nativeGetItem(String itemKey, SuccessListener<Item> onSuccess);

    private native void nativeSetItem(String itemKey,
                                      JSONObject itemData,
                                      Item.Metadata metadata,
                                      SuccessListener<Item> onSuccess);

    private native void nativeMutateItem(String itemKey,
                                         SyncMutator mutator,
                                         Item.Metadata metadata,
                                         SuccessListener<Item> onSuccess);

    private native void nativeRemoveItem(String itemKey, SuccessListener<Void> onSuccess);

    private native void nativeGetItems(SuccessListener<SyncMapIterator> onSuccess);

    private native void nativeQueryItems(QueryOptions queryOptions,
                                         SuccessListener<SyncMapPaginator> onSuccess);

    private native void nativeSetTtl(int ttl, SuccessListener<Void> onSuccess);

    private native void nativeSetItemTtl(String itemKey, int ttl, SuccessListener<Void> onSuccess);

    private native void nativeRemoveMap(SuccessListener<Void> onSuccess);
}
