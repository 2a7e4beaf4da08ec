/*
 * Wraps a core stream handle as a SyncStream. The getters read the handle's entity directly.
 * Publish, ttl and remove calls go through Bridge, with the caller's listener wrapped in a
 * SuccessListenerForwarder. A disposed flag guards those operations, and dispose closes the handle
 * through Bridge before setting the flag.
 */
package com.twilio.sync;

import com.twilio.sync.internal.Bridge;
import com.twilio.sync.internal.Handle;
import com.twilio.sync.internal.SuccessListenerForwarder;

import org.json.JSONObject;

class SyncStreamImpl implements SyncStream, Disposable {
    /**
     * Value holder for a received message; its fields are assigned only in the constructor.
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
     * Takes the core's stream handle; dispose closes the stream.
     */
    protected SyncStreamImpl(Handle<com.twilio.sync.entities.SyncStream> nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Converts a core message to the public type, turning its payload into a JSONObject through
     * Bridge.toJSONObject.
     */
    static Message toMessage(com.twilio.sync.entities.SyncStream.Message message) {
        return new MessageImpl(message.getSid(), Bridge.toJSONObject(message.getData()));
    }

    /**
     * Reads through to the core entity on each call, with no disposed check.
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
    public void publishMessage(JSONObject data, SuccessListener<String> listener) {
        // Each operation throws IllegalStateException once disposed, before the core's stream is
        // used.
        checkDisposed("publishMessage");
        // The forwarder posts onSuccess and onError through its handler, so the caller's listener
        // runs on that handler's thread and not on the one the bridge calls back on.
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
        // Disposing twice throws instead of closing the stream again.
        checkDisposed("dispose");
        // Close runs before the flag is set, so if Bridge.close throws, the object stays marked
        // undisposed.
        nativeDispose();
        isDisposed = true;
    }

    private void checkDisposed(String fn) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncStream#" + fn);
        }
    }

    private void nativeDispose() {
        Bridge.close(nativeHandle);
    }
    private void nativePublishMessage(JSONObject data, SuccessListener<String> listener) {
        Bridge.publishMessage(nativeHandle, data, listener);
    }
    private void nativeSetTtl(int seconds, SuccessListener<Void> listener) {
        Bridge.setTtl(nativeHandle, seconds, listener);
    }
    private void nativeRemoveStream(SuccessListener<Void> listener) {
        Bridge.remove(nativeHandle, listener);
    }

    /**
     * Final, so each instance owns one handle for its whole life; dispose closes it.
     */
    private final Handle<com.twilio.sync.entities.SyncStream> nativeHandle;
    private boolean isDisposed = false;
}
