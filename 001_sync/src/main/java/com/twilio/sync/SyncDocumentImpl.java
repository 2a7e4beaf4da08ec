package com.twilio.sync;

import com.twilio.sync.internal.SuccessListenerForwarder;

import java.util.Date;

import org.json.JSONObject;

/**
 * Wraps a native document handle supplied at construction. After dispose the handle is 0 and the
 * guarded operations throw IllegalStateException.
 */
class SyncDocumentImpl implements SyncDocument, Disposable {
    private long nativeHandle;
    private boolean isDisposed = false;

    protected SyncDocumentImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public native String getSid();

    @Override
    public native String getUniqueName();

    @Override
    public native Date getDateUpdated();

    @Override
    public native JSONObject getData();

    public static class MetadataImpl implements Metadata {
        /**
         * There is no Java getter. The whole object is handed to nativeSetData or
         * nativeMutateData.
         */
        private int ttl;

        private MetadataImpl(int ttl) {
            this.ttl = ttl;
        }

        public static Metadata withTtl(int ttlSec) {
            return new MetadataImpl(ttlSec);
        }
    }

    @Override
    public void setData(JSONObject data, SuccessListener<JSONObject> resultListener) {
        checkDisposed("setData");
        // null metadata marks the call as one without a TTL.
        nativeSetData(data, null, new SuccessListenerForwarder<>(resultListener));
    }

    @Override
    public void setData(JSONObject data, Metadata metadata, SuccessListener<JSONObject> resultListener) {
        checkDisposed("setData");
        nativeSetData(data, metadata, new SuccessListenerForwarder<>(resultListener));
    }

    @Override
    public void mutateData(SyncMutator modifier, SuccessListener<JSONObject> resultListener) {
        checkDisposed("mutateData");
        nativeMutateData(modifier, null, new SuccessListenerForwarder<>(resultListener));
    }

    @Override
    public void mutateData(SyncMutator mutator, Metadata metadata, SuccessListener<JSONObject> resultListener) {
        checkDisposed("mutateData");
        nativeMutateData(mutator, metadata, new SuccessListenerForwarder<>(resultListener));
    }

    @Override
    public void setTtl(int ttlSec, SuccessListener<Void> resultListener) {
        checkDisposed("setTtl");
        nativeSetTtl(ttlSec, new SuccessListenerForwarder<>(resultListener));
    }

    @Override
    public void removeDocument(SuccessListener<Void> resultListener) {
        checkDisposed("removeDocument");
        nativeRemoveDocument(new SuccessListenerForwarder<>(resultListener));
    }

    @Override
    public void dispose() {
        // A second dispose throws IllegalStateException.
        checkDisposed("dispose");
        nativeDispose();
        nativeHandle = 0;
        isDisposed = true;
    }

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException(
                    "Attempt to use a disposed object in SyncDocument#" + methodName);
        }
    }

    private native void nativeDispose();

    private native void nativeSetData(JSONObject data, Metadata metadata, SuccessListener<JSONObject> resultListener);

    private native void nativeMutateData(SyncMutator modifier, Metadata metadata,SuccessListener<JSONObject> resultListener);

    private native void nativeSetTtl(int ttlSec, SuccessListener<Void> resultListener);

    private native void nativeRemoveDocument(SuccessListener<Void> resultListener);
}
