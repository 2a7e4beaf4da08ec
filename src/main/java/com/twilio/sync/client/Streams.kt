/*
 * Declares suspend operations on sync streams: create, open, set a time to live, publish a message
 * and remove. Every method declares TwilioException and CancellationException as thrown.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncStream
import com.twilio.util.TwilioException
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration

interface Streams {
    /**
     * When omitted, uniqueName defaults to null and ttl to Duration.INFINITE.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun create(uniqueName: String? = null, ttl: Duration = Duration.INFINITE): SyncStream

    /**
     * Unlike create, uniqueName here is required and cannot be null.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun openOrCreate(uniqueName: String, ttl: Duration = Duration.INFINITE): SyncStream

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun openExisting(sidOrUniqueName: String): SyncStream

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setTtl(sidOrUniqueName: String, ttl: Duration)

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun publishMessage(sidOrUniqueName: String, data: JsonObject): SyncStream.Message

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun remove(sidOrUniqueName: String)
}
