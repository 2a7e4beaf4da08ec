/*
 * Decides from the cached stream metadata it receives whether an open-existing request must go to
 * the backend; the isFetching flag and options are only handed on to that fetch, never read here.
 */
package com.twilio.sync.repository

import com.twilio.sync.sqldelight.cache.persistent.StreamCacheMetadata
import java.util.concurrent.atomic.AtomicReference

/**
 * Fetches from the backend when nothing is cached yet; returns whether a fetch was done.
 */
internal class SyncRepositoryOpenExistingStreamFetchIfNotCachedClosure(
    private val isFetching: AtomicReference<Boolean?>,
    private val repository: SyncRepository,
    private val options: OpenOptions.OpenExisting
) : suspend (StreamCacheMetadata?) -> Boolean {
    override suspend operator fun invoke(data: StreamCacheMetadata?): Boolean =
        when (data) {
            // Null means no cached stream, so it fetches and answers true; any cached metadata
            // answers false with no fetch.
            null -> {
                SyncRepository.openExistingStreamFetchFromBackend(
                    isFetching = isFetching,
                    repository = repository,
                    options = options
                )

                true
            }

            else -> false
        }
}
