package com.twilio.sync;

import org.json.JSONObject;

public interface SyncStream {
    String getSid();

    String getUniqueName();

    /**
     * The outcome goes to the listener; success carries a String value.
     */
    void publishMessage(JSONObject data, SuccessListener<String> listener);

    void setTtl(int seconds, SuccessListener<Void> listener);

    void removeStream(SuccessListener<Void> listener);

    /**
     * An interface for a Stream::Message
     */
    interface Message {
        /**
         * Returns the SID of the message.
         * @return message SID.
         */
        String getSid();

        /**
         * Returns message's content
         * @return message payload.
         */
        JSONObject getData();
    }

    /**
     * Named value 0 for a lifetime without limit, for use with setTtl.
     */
    static final int INFINITE_DURATION = 0;
}
