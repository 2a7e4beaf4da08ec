package com.twilio.sync;

/**
 * Interface representing an iterator over list of {@link SyncList.Item}.
 */
public interface SyncListIterator {
    /**
     * Returns reference to this iterator's current list item.
     *
     * @return item at the current iterator position
     */
    SyncList.Item getItem();

    /**
     * Advances this iterator and returns the current iterator state.
     * In the event of the successful operation the given onSuccess callback returns
     * reference to the current item or {@code null} if there are no more items.
     * In case of a failure the appropriate failure callback is invoked.
     *
     * @param onSuccess {@link SuccessListener} that will be called with this {@link SyncListIterator}
     *        after successful operation
     */
    void requestNextItem(SuccessListener<SyncListIterator> onSuccess);
}
