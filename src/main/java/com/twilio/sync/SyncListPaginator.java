package com.twilio.sync;

import com.twilio.util.ErrorInfo;

import java.util.ArrayList;

/**
 * Provides access to the paging results of a {@link SyncList#queryItems} request.
 */
public interface SyncListPaginator {
    /**
     * Listener for the paginator.
     */
    public static interface Listener {
        /**
         * Called when a page is loaded.
         *
         * @param page loaded paginator
         */
        void onPageLoaded(SyncListPaginator page);

        /**
         * Called when a page fails to load or when no further navigation is possible.
         *
         * @param errorInfo an object storing code and message of an encountered error
         */
        void onError(ErrorInfo errorInfo);
    }

    /**
     * Returns the list of items on the page.
     *
     * @return list of items on the current page
     */
    ArrayList<SyncList.Item> getItems();

    /**
     * Returns the size limit of this page.
     *
     * @return size limit of this page
     */
    long getPageSize();

    /**
     * Returns true if the page can load previous items.
     *
     * @return true for page that can load previous items, false otherwise
     */
    boolean hasPreviousPage();

    /**
     * Returns true if the page can load next items.
     *
     * @return true for page that can load next items, false otherwise
     */
    boolean hasNextPage();

    /**
     * Asynchronously loads the next page.
     * On success the supplied {@link Listener} succeeds with the next page.
     *
     * @param listener {@link Listener} parameter of the method
     */
    void requestNextPage(Listener listener);

    /**
     * Asynchronously loads the previous page.
     * On success the supplied {@link Listener} callback succeeds with the previous page.
     *
     * @param listener {@link Listener} parameter of the method
     */
    void requestPreviousPage(Listener listener);
}
