package com.twilio.sync;

import com.twilio.util.ErrorInfo;

import org.json.JSONObject;

/**
 * An abstract class representing a listener for Map data events. The listener receives callbacks
 * with data as well as different errors encountered.
 */
public abstract class SyncMapObserver implements Disposable {
    private boolean isDisposed = false;

    /**
     * Called when this observer is successfully opened and being listened to.
     *
     * @param syncMap the Map this observer is listening to
     */
    public void onOpened(SyncMap syncMap){
    }

    /**
     * Called when a new item is added to this map.
     *
     * @param context an object providing additional context for the event
     * @param item new map item
     */
    public void onItemAdded(EventContext context, SyncMap.Item item){
    }

    /**
     * Called when an item is updated in this map.
     *
     * @param context an object providing additional context for the event
     * @param item updated map item
     * @param previousItemData JSONObject containing the data of the item before it was updated
     */
    public void onItemUpdated(EventContext context, SyncMap.Item item, JSONObject previousItemData){
    }

    /**
     * Called when an item is removed from this map.
     *
     * @param context an object providing additional context for the event
     * @param itemKey key of the removed item
     * @param previousItemData JSONObject containing the data of the item before it was removed
     */
    public void onItemRemoved(EventContext context, String itemKey, JSONObject previousItemData){
    }

    /**
     * Called when this map is removed from Sync.
     * No further invocations of this observer are possible.
     *
     * @param context an object providing additional context for the event
     */
    public void onCollectionRemoved(EventContext context){
    }

    /**
     * Called when an error is encountered by this observer.
     *
     * @param errorInfo an object storing code and message of the encountered error
     */
    public void onErrorOccurred(ErrorInfo errorInfo) {
    }

    @Override
    public void dispose() {
        checkDisposed("dispose");
        isDisposed = true;
    }

    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in MapObserver#" + methodName);
        }
    }
}
