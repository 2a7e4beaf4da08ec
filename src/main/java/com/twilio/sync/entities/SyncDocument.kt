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
 * Documents are special objects for storing JSON data that is
 * synchronized between the backend and clients
 */
interface SyncDocument {
    interface Events {
        /**
         * Flow that subscribes to changes to the Sync Document object
         * @returns a [SharedFlow] of [SyncDocument] that emits internal Sync Document on changes.
         * Applications must subscribe through [Flow.collect].
         */
        val onUpdated: SharedFlow<SyncDocument>

        /**
         * Flow that subscribes to deletes for the Sync Document object
         * @returns a [SharedFlow] of [SyncDocument] that emits internal Sync Document on removal.
         * Applications must subscribe through [Flow.collect].
         */
        val onRemoved: SharedFlow<SyncDocument>

        /**
         * Flow emits changes to the internal subscription state of the Sync Document
         * @returns a [StateFlow] of [SubscriptionState] that emits internal subscription state on
         * changes. Applications must subscribe through [Flow.collect].
         */
        val onSubscriptionStateChanged: StateFlow<SubscriptionState>
    }

    /**
     * The document unique identifier within the collection
     */
    val sid: String

    /**
     * The document name
     */
    val uniqueName: String?

    /**
     * Sync subscription state of document
     */
    val subscriptionState: SubscriptionState

    /**
     * The document data as JsonObject
     */
    val data: JsonObject

    /**
     * The datetime when the document was created
     */
    val dateCreated: Instant

    /**
     * The datetime when the document was last updated
     */
    val dateUpdated: Instant

    /**
     * The expiration date of the document.
     * If null the document does not expire
     */
    val dateExpires: Instant?

    /**
     * Indicating that this document is deleted
     */
    val isRemoved: Boolean

    val isFromCache: Boolean get() = subscriptionState != SubscriptionState.Established

    /**
     * Document level events directly from [Events]. See [Events] for Descriptions.
     */
    val events: Events

    /**
     * Update the TTL of the document.
     *
     * @param ttl time to live.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setTtl(ttl: Duration)

    /**
     * Replaces document content with new one.
     *
     * @param data the new document data.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setData(data: JsonObject)

    /**
     * Replaces document content with new one.
     *
     * @param data the new document data.
     * @param ttl time to live.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun setDataWithTtl(data: JsonObject, ttl: Duration)

    /**
     * Modifies specific part of the document content by given [mutator].
     *
     * @param mutator the method which modifies document content.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun mutateData(mutator: suspend (JsonObject) -> JsonObject?)

    /**
     * Modifies specific part of the document content by given [mutator].
     *
     * @param ttl time to live.
     * @param mutator the method which modifies document content.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun mutateDataWithTtl(ttl: Duration, mutator: suspend (JsonObject) -> JsonObject?)

    /**
     * Removes the document.
     */
    @Throws(TwilioException::class, CancellationException::class)
    suspend fun removeDocument()

    fun close()
}
