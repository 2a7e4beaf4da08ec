/*
 * Wraps a channel as a SyncIterator, mapping each received element through transform when next
 * returns it; any failure from hasNext, next or transform is rethrown via toTwilioException with
 * IteratorError.
 */
package com.twilio.sync.utils

import com.twilio.util.ErrorReason
import com.twilio.util.toTwilioException
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ReceiveChannel

class SyncIteratorImpl<T, R>(private val channel: ReceiveChannel<T>,
                             private val transform: (T) -> R): SyncIterator<R> {
    private val channelIterator = channel.iterator()

    /**
     * Must follow a hasNext call that returned true, as ChannelIterator requires.
     */
    override fun next() = try {
        transform(channelIterator.next())
    } catch (t: Throwable) {
        throw t.toTwilioException(ErrorReason.IteratorError)
    }

    override suspend fun hasNext() = try {
        channelIterator.hasNext()
    } catch (t: Throwable) {
        throw t.toTwilioException(ErrorReason.IteratorError)
    }

    override fun close() {
        channel.cancel()
    }
}
