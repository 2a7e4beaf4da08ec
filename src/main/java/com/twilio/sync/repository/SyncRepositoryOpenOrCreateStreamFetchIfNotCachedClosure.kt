/*
 * Decides from the cached stream metadata whether an open-or-create request must go to the
 * backend, passing isFetching and options unchanged to the fetch.
 */
package com.twilio.sync.repository

import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata
import java.util.concurrent.atomic.AtomicReference

/**
 * Fetches from the backend when nothing is cached yet; returns whether a fetch was done.
 */
internal class SyncRepositoryOpenOrCreateStreamFetchIfNotCachedClosure(
    private val isFetching: AtomicReference<Boolean?>,
    private val repository: SyncRepository,
    private val options: OpenOptions.OpenOrCreate
) : suspend (StreamCacheMetadata?) -> Boolean {
    override suspend operator fun invoke(data: StreamCacheMetadata?): Boolean =
        when (data) {
            // Null starts the fetch and yields true once it returns; any cached metadata yields
            // false.
            null -> {
                SyncRepository.openOrCreateStreamFetchFromBackend(
                    isFetching = isFetching,
                    repository = repository,
                    options = options
                )

                true
            }

            else -> false
        }
}
