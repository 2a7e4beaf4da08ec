/*
 * Pages through the items of a sync map: callers check hasNextPage or hasPreviousPage, request
 * that page, and a Listener receives the loaded paginator or an error.
 */
package com.twilio.sync;

import com.twilio.util.ErrorInfo;

import java.util.ArrayList;

public interface SyncMapPaginator {
    boolean hasNextPage();

    boolean hasPreviousPage();

    void requestNextPage(Listener listener);

    void requestPreviousPage(Listener listener);

    long getPageSize();

    ArrayList<SyncMap.Item> getItems();

    public interface Listener {
        void onPageLoaded(SyncMapPaginator paginator);

        void onError(ErrorInfo error);
    }
}
