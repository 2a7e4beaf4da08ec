package com.twilio.sync.client

import com.twilio.sync.entities.SyncDocument
import com.twilio.util.TwilioException
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration

/**
 * The entry point of the document operations: [create], [openOrCreate], [openExisting], [setTtl],
 * [updateDocument], [remove].
 */
interface Documents {

    /**
     * Create a new document.
     *
     * @param uniqueName Unique name of the new document; if null the document is identified by its sid only.
     * @param ttl Time to live of the document.
     * @return The new [SyncDocument].
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun create(uniqueName: String? = null, ttl: Duration = Duration.INFINITE): SyncDocument

    /**
     * Open the document with the given [uniqueName], or create it when it doesn't exist.
     *
     * @param ttl Time to live of the document if it gets created.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun openOrCreate(uniqueName: String, ttl: Duration = Duration.INFINITE): SyncDocument

    /**
     * Open an existing document; throws when it doesn't exist.
     *
     * @param sidOrUniqueName The sid or unique name of the document.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun openExisting(sidOrUniqueName: String): SyncDocument

    /**
     * Set the time to live of an existing document.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setTtl(sidOrUniqueName: String, ttl: Duration)

    /**
     * Replace the data of an existing document.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun updateDocument(sidOrUniqueName: String, data: JsonObject)

    /**
     * Remove an existing document.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun remove(sidOrUniqueName: String)
}
