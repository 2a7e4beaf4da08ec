/*
 * Decides from cached collection metadata whether an open-or-create request for a list or map must
 * go to the backend, passing collectionType, options and the shared isFetching flag to that fetch
 * unchanged.
 */
package com.twilio.sync.repository

import com.twilio.sync.utils.CollectionMetadata
import com.twilio.sync.utils.CollectionType
import java.util.concurrent.atomic.AtomicReference

/**
 * Fetches from the backend when nothing is cached yet; returns whether a fetch was done.
 */
internal class SyncRepositoryOpenOrCreateCollectionFetchIfNotCachedClosure(
    private val isFetching: AtomicReference<Boolean?>,
    private val repository: SyncRepository,
    private val collectionType: CollectionType,
    private val options: OpenOptions.OpenOrCreate
) : suspend (CollectionMetadata?) -> Boolean {
    override suspend operator fun invoke(data: CollectionMetadata?): Boolean =
        when (data) {
            // For example, invoke(null) runs the fetch and returns true only after the call
            // returns; invoke with any metadata returns false at once.
            null -> {
                SyncRepository.openOrCreateCollectionFetchFromBackend(
                    isFetching = isFetching,
                    repository = repository,
                    collectionType = collectionType,
                    options = options
                )

                true
            }

            else -> false
        }
}
