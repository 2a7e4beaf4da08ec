package com.twilio.sync.client

/**
 * The client of the Sync service: the entry point to documents, lists, maps and streams.
 * Create one with [android.content.Context.SyncClient].
 */
interface SyncClient {

    /** Operations on documents. */
    val documents: Documents

    /** Operations on lists. */
    val lists: Lists

    /** Operations on maps. */
    val maps: Maps

    /** Operations on streams. */
    val streams: Streams

    /**
     * Cleanly shuts down the client: cancels its work, closes its cache and, when the client created the
     * transport, disconnects it. The client and the objects it returned must not be used afterwards.
     */
    fun shutdown()
}
