package com.twilio.sync;

/**
 * Interface representing an iterator over the items of a {@link SyncMap}.
 */
public interface SyncMapIterator {
    /**
     * Returns reference to this iterator's current map item.
     *
     * @return item at the current iterator position
     */
    SyncMap.Item getItem();

    /**
     * Advances this iterator and returns the current iterator state.
     * In the event of the successful operation the given onSuccess callback returns
     * reference to the current item or {@code null} if there are no more items.
     * In case of a failure the appropriate failure callback is invoked.
     *
     * @param onSuccess {@link SuccessListener} that will be called with this {@link SyncMapIterator}
     *        after successful operation
     */
    void requestNextItem(SuccessListener<SyncMapIterator> onSuccess);
}
