/*
 * Lets callers from any coroutine run blocks in the context of one owning scope, either awaited or
 * launched.
 */
package com.twilio.sync.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs calls on [delegate] in [coroutineScope]'s context, whichever coroutine makes them. */
class Synchronizer<T>(
    private val coroutineScope: CoroutineScope,
    val delegate: T,
) {
    suspend fun <R> doSynchronizeSuspend(block: suspend CoroutineScope.() -> R): R {
        // Fails at once with CancellationException when the owning scope has already been
        // cancelled.
        coroutineScope.ensureActive()
        // The scope's Job is removed, so the block keeps the scope's dispatcher but runs under the
        // caller's job: the caller can cancel it, and a later cancellation of the scope does not.
        return withContext(coroutineScope.coroutineContext.minusKey(Job), block)
    }

    /**
     * Fire and forget: the returned Job is a child of the owning scope, so cancelling the scope
     * cancels the block.
     */
    fun doSynchronizeAsync(block: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(block = block)
}
