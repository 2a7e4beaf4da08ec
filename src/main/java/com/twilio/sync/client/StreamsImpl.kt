/*
 * Implements the stream operations on a SyncRepository. create, openOrCreate and openExisting each
 * build a SyncStreamImpl with the matching OpenOptions and suspend in its open() before returning
 * it. setTtl, publishMessage and remove go straight to the repository by sid or unique name
 * without opening a stream.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncStream
import com.twilio.sync.entities.SyncStreamImpl
import com.twilio.sync.repository.OpenOptions
import com.twilio.sync.repository.SyncRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration

internal class StreamsImpl(
    private val coroutineScope: CoroutineScope,
    private val repository: SyncRepository,
) : Streams {

    override suspend fun create(uniqueName: String?, ttl: Duration): SyncStream =
        openStream(OpenOptions.CreateNew(uniqueName, ttl))

    override suspend fun openOrCreate(uniqueName: String, ttl: Duration): SyncStream =
        openStream(OpenOptions.OpenOrCreate(uniqueName, ttl))

    override suspend fun openExisting(sidOrUniqueName: String): SyncStream =
        openStream(OpenOptions.OpenExisting(sidOrUniqueName))

    override suspend fun setTtl(sidOrUniqueName: String, ttl: Duration) {
        repository.setStreamTtl(sidOrUniqueName, ttl)
    }

    /**
     * The returned message pairs the repository's result for the publish with the same data that
     * was sent, not with data read back.
     */
    override suspend fun publishMessage(sidOrUniqueName: String, data: JsonObject): SyncStream.Message =
        SyncStream.Message(repository.publishStreamMessage(sidOrUniqueName, data), data)

    override suspend fun remove(sidOrUniqueName: String) = repository.removeStream(sidOrUniqueName)

    /**
     * apply runs open() before the stream is returned, so if open() throws, the exception reaches
     * the caller and no stream is handed out.
     */
    private suspend fun openStream(options: OpenOptions): SyncStream =
        SyncStreamImpl(coroutineScope, repository, options).apply { open() }
}
