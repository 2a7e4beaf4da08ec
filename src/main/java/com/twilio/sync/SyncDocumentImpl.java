/*
 * Presents a core document entity as the public SyncDocument. Read calls fetch the handle's
 * current entity on every call and convert its date and JSON through Bridge. Write calls check the
 * disposed flag, wrap the caller's listener in a new SuccessListenerForwarder and pass the handle
 * to the matching Bridge call. Metadata reaches Bridge only as a boxed TTL.
 */
package com.twilio.sync;

import com.twilio.sync.internal.Bridge;
import com.twilio.sync.internal.Handle;
import com.twilio.sync.internal.SuccessListenerForwarder;

import java.util.Date;

import org.json.JSONObject;

/**
 * Wraps the core's document handle supplied at construction. After dispose the document is closed
 * and the guarded operations throw IllegalStateException.
 */
class SyncDocumentImpl implements SyncDocument, Disposable {
    private final Handle<com.twilio.sync.entities.SyncDocument> nativeHandle;
    private boolean isDisposed = false;

    protected SyncDocumentImpl(Handle<com.twilio.sync.entities.SyncDocument> nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * The getters do not call checkDisposed, so they still read through the handle after dispose.
     */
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
    public JSONObject getData() {
        return Bridge.toJSONObject(nativeHandle.getEntity().getData());
    }

    public static class MetadataImpl implements Metadata {
        /**
         * There is no Java getter. The whole object is handed to nativeSetData or
         * nativeMutateData, which read the field.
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
        // The same path as the overload without metadata, except that the given metadata becomes a
        // TTL through ttlOf.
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
        // The TTL goes to Bridge as a plain int with no Metadata wrapper and no range check.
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
        // The handle is closed before the flag is set. If Bridge.close throws, isDisposed stays
        // false and dispose can be called again.
        nativeDispose();
        isDisposed = true;
    }

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException(
                    "Attempt to use a disposed object in SyncDocument#" + methodName);
        }
    }

    private void nativeDispose() {
        Bridge.close(nativeHandle);
    }

    private void nativeSetData(JSONObject data, Metadata metadata, SuccessListener<JSONObject> resultListener) {
        Bridge.setData(nativeHandle, data, ttlOf(metadata), resultListener);
    }

    private void nativeMutateData(SyncMutator modifier, Metadata metadata,SuccessListener<JSONObject> resultListener) {
        Bridge.mutateData(nativeHandle, modifier, ttlOf(metadata), resultListener);
    }

    private void nativeSetTtl(int ttlSec, SuccessListener<Void> resultListener) {
        Bridge.setTtl(nativeHandle, ttlSec, resultListener);
    }

    private void nativeRemoveDocument(SuccessListener<Void> resultListener) {
        Bridge.remove(nativeHandle, resultListener);
    }

    /**
     * Null yields a null Integer, not 0, so "no TTL" stays distinct from a TTL of zero.
     * withTtl(3600) yields 3600. The cast assumes MetadataImpl, so a Metadata from any other
     * implementation throws ClassCastException.
     */
    private static Integer ttlOf(Metadata metadata) {
        return metadata == null ? null : ((MetadataImpl) metadata).ttl;
    }
}
