package com.twilio.sync;

import com.twilio.sync.internal.SuccessListenerForwarder;

import org.json.JSONObject;

class SyncStreamImpl implements SyncStream, Disposable {
    /**
     * Stores sid and data as given, with no copy or null check, so later changes to the passed
     * JSONObject show through getData.
     */
    public static class MessageImpl implements SyncStream.Message {
        public MessageImpl(String sid, JSONObject data) {
            this.sid = sid;
            this.data = data;
        }

        @Override
        public String getSid() {
            return sid;
        }

        @Override
        public JSONObject getData() {
            return data;
        }

        private String sid;
        private JSONObject data;
    }

    /**
     * Takes an existing native handle; dispose releases it and clears this field.
     */
    protected SyncStreamImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public native String getSid();

    @Override
    public native String getUniqueName();

    @Override
    public void publishMessage(JSONObject data, SuccessListener<String> listener) {
        // Each operation throws IllegalStateException once disposed, before the native handle is
        // used.
        checkDisposed("publishMessage");
        // Wrapped so the callback is posted through the forwarder's Handler, and a null listener
        // is tolerated.
        nativePublishMessage(data, new SuccessListenerForwarder<String>(listener));
    }

    @Override
    public void setTtl(int seconds, SuccessListener<Void> listener) {
        checkDisposed("setTtl");
        nativeSetTtl(seconds, new SuccessListenerForwarder<Void>(listener));
    }

    @Override
    public void removeStream(SuccessListener<Void> listener) {
        checkDisposed("removeStream");
        nativeRemoveStream(new SuccessListenerForwarder<Void>(listener));
    }

    @Override
    public void dispose() {
        // Disposing twice throws instead of releasing the native stream again.
        checkDisposed("dispose");
        nativeDispose();
        nativeHandle = 0;
        isDisposed = true;
    }

    private void checkDisposed(String fn) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncStream#" + fn);
        }
    }

    private native void nativeDispose();
    private native void nativePublishMessage(JSONObject data, SuccessListener<String> listener);
    private native void nativeSetTtl(int seconds, SuccessListener<Void> listener);
    private native void nativeRemoveStream(SuccessListener<Void> listener);

    private long nativeHandle;
    private boolean isDisposed = false;
}
