package com.twilio.sync;

import java.util.Date;

import org.json.JSONObject;

/**
 * Access to data and operations in the Sync Document.
 */
public interface SyncDocument {
    /**
     * The shown Java code never reads this constant. TTL values, including 0, pass through
     * unchecked.
     */
    int INFINITE_DURATION = 0;

    /**
     * SID of the Document.
     *
     * @return SID of the Document.
     */
    String getSid();

    /**
     * Unique name of the Document.
     *
     * @return Unique name of the Document.
     */
    String getUniqueName();

    /**
     * Date and time when this Document was updated.
     *
     * @return the date and time when this Document was updated.
     */
    Date getDateUpdated();

    /**
     * Local DOCUMENT data.
     *
     * @return Local Document data.
     */
    JSONObject getData();

    /**
     * Replace the existing value with the new one completely.
     *
     * @param data     New data to replace existing one.
     * @param listener Listener for the operation.
     */
    void setData(JSONObject data, SuccessListener<JSONObject> listener);

    /**
     * This overload lets you specify a time-to-live duration when updating a
     * Sync Document.
     *
     * <p>This duration establishes how long the Sync Document should be retained if
     * it isn't periodically updated.</p>
     *
     * @param data     the new data to replace the existing data with
     * @param metadata the time-to-live metadata
     * @param listener the callback to receive the status of the operation
     */
    void setData(JSONObject data, Metadata metadata, SuccessListener<JSONObject> listener);

    /**
     * Modify Document's data.
     *
     * @param mutator  Allows both reading and modifying of Document's data.
     * @param listener Listener for the operation.
     */
    void mutateData(SyncMutator mutator, SuccessListener<JSONObject> listener);

    /**
     * This overload lets you specify a time-to-live duration when updating a
     * Sync Document.
     *
     * <p>This duration establishes how long the Sync Document should be retained if
     * it isn't periodically updated.</p>
     *
     * @param mutator  allows both reading and modifying of Document's data
     * @param metadata the time-to-live metadata
     * @param listener the callback to receive the status of the operation
     */
    void mutateData(SyncMutator mutator, Metadata metadata, SuccessListener<JSONObject> listener);

    /**
     * Set new Time-To-Live for this Document.
     *
     * @param ttlSec Time to Live.
     * @param listener Listener for the operation.
     */
    void setTtl(int ttlSec, SuccessListener<Void> listener);

    /**
     * Remove this Document from Sync.
     *
     * @param listener Listener for the operation.
     */
    void removeDocument(SuccessListener<Void> listener);

    /**
     * Protocol to send metadata to Sync service. Contains time to live
     * for the element, or document - after this interval the item should
     * be removed by the server.
     */
    interface Metadata {
        /**
         * Stores ttlSec unchanged with no range check on the Java side, so 0 or negative values
         * reach the core as given. Only the setData and mutateData overloads that take
         * Metadata carry it. The other overloads pass null.
         */
        public static Metadata withTtl(int ttlSec) {
            return SyncDocumentImpl.MetadataImpl.withTtl(ttlSec);
        }
    }
}
