/*
 * Decides from the cached document metadata whether an open-or-create request must go to the
 * backend; isFetching and options are handed to the fetch untouched.
 */
package com.twilio.sync.repository

import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import java.util.concurrent.atomic.AtomicReference

/**
 * Fetches from the backend when nothing is cached yet; returns whether a fetch was done.
 */
internal class SyncRepositoryOpenOrCreateDocumentFetchIfNotCachedClosure(
    private val isFetching: AtomicReference<Boolean?>,
    private val repository: SyncRepository,
    private val options: OpenOptions.OpenOrCreate
) : suspend (DocumentCacheMetadata?) -> Boolean {
    override suspend operator fun invoke(data: DocumentCacheMetadata?): Boolean =
        when (data) {
            // No cache entry: fetch, then true. Any cached metadata, even stale, gives false with
            // no backend call.
            null -> {
                SyncRepository.openOrCreateDocumentFetchFromBackend(
                    isFetching = isFetching,
                    repository = repository,
                    options = options
                )

                true
            }

            else -> false
        }
}
