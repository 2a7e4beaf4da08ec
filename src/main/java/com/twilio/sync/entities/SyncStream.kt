package com.twilio.sync.entities

import com.twilio.sync.subscriptions.SubscriptionState
import com.twilio.util.TwilioException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration

/**
 * Streams carry JSON messages published by clients to every client subscribed to the stream.
 */
interface SyncStream {
    interface Events {
        /** Emits each message published to the stream, by this client or another. */
        val onMessagePublished: SharedFlow<Message>

        /** Emits the stream when it has been removed. */
        val onRemoved: SharedFlow<SyncStream>

        /** Emits changes to the subscription state of the stream. */
        val onSubscriptionStateChanged: StateFlow<SubscriptionState>
    }

    /** A message published to a stream. */
    data class Message(val sid: String, val data: JsonObject)

    val sid: String

    val uniqueName: String?

    val subscriptionState: SubscriptionState

    /** The expiration date of the stream; null if it does not expire. */
    val dateExpires: Instant?

    val isRemoved: Boolean

    val isFromCache: Boolean get() = subscriptionState != SubscriptionState.Established

    val events: Events

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setTtl(ttl: Duration)

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun publishMessage(data: JsonObject): Message

    @Throws(TwilioException::class, CancellationException::class)
    suspend fun removeStream()

    fun close()
}
