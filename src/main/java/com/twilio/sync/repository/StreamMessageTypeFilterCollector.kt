/*
 * Wraps a collector and forwards only values that are StreamMessagePublishedNotification
 * instances, dropping all others.
 */
package com.twilio.sync.repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters upstream notifications to only [StreamMessagePublishedNotification].
 */
internal class StreamMessageTypeFilterCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The is check is false for null, so nulls are dropped too.
        if (value is StreamMessagePublishedNotification) {
            downstream.emit(value)
        }
    }
}
