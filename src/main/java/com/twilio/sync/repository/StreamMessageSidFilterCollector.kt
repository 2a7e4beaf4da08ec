/*
 * Sits between an upstream flow and a downstream collector and forwards or skips each value by
 * comparing its streamSid.
 */
package com.twilio.sync.repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on only the [StreamMessagePublishedNotification]s of the given stream.
 */
internal class StreamMessageSidFilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val streamSid: String
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Non-notification values throw ClassCastException here, so upstream must already carry
        // only StreamMessagePublishedNotification values.
        if ((value as StreamMessagePublishedNotification).streamSid == streamSid) {
            downstream.emit(value)
        }
    }
}
