package com.twilio.sync.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

interface SyncIterator<T> {
    suspend fun hasNext(): Boolean

    fun next(): T

    fun close()
}

/**
 * Calls [block] exactly once for each element in the collection in the iteration order
 * and closes iterator after that
 */
suspend inline fun <T> SyncIterator<T>.forEach(block: (T) -> Unit) {
    try {
        while (hasNext()) block(next())
    } finally {
        close()
    }
}

/**
 * Converts [SyncIterator] to [Flow]. When the flow execution completes, normally or
 * exceptionally, the iterator is properly closed.
 */
fun <T> SyncIterator<T>.asFlow(): Flow<T> = flow {
    forEach { emit(it) }
}
