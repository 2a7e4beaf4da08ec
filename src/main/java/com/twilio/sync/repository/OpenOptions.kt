/*
 * Selects between create, open and open-or-create, which the repository maps to its per-entity
 * methods.
 */
package com.twilio.sync.repository

import kotlin.time.Duration

/** How an entity is opened. */
sealed class OpenOptions {
    /**
     * ttl defaults to Duration.INFINITE, which putTtl sends as 0.
     */
    data class CreateNew(val uniqueName: String?, val ttl: Duration = Duration.INFINITE) : OpenOptions()

    data class OpenExisting(val sidOrUniqueName: String) : OpenOptions()

    /**
     * The unique name is required here, because the entity is looked up by it.
     */
    data class OpenOrCreate(val uniqueName: String, val ttl: Duration = Duration.INFINITE) : OpenOptions()
}
