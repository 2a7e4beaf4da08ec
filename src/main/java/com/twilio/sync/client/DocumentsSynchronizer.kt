/*
 * Each Documents method here is handed to one Synchronizer built from the scope and the delegate,
 * and the work runs inside doSynchronizeSuspend. The work is given either as a lambda or as a
 * separate closure object. In both forms it reaches the delegate through synchronizer.delegate,
 * with the caller's arguments and return value unchanged.
 */
package com.twilio.sync.client

import com.twilio.sync.entities.SyncDocument
import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlin.time.Duration

/** Runs the calls of [Documents] on the client's coroutine scope. */
internal class DocumentsSynchronizer(coroutineScope: CoroutineScope, delegate: Documents) : Documents {

    /**
     * This single Synchronizer holds the delegate, and every method reaches the delegate only
     * through it.
     */
    private val synchronizer = Synchronizer(coroutineScope, delegate)

    override suspend fun create(uniqueName: String?, ttl: Duration): SyncDocument =
        synchronizer.doSynchronizeSuspend { synchronizer.delegate.create(uniqueName, ttl) }

    override suspend fun openOrCreate(uniqueName: String, ttl: Duration): SyncDocument =
        synchronizer.doSynchronizeSuspend { synchronizer.delegate.openOrCreate(uniqueName, ttl) }

    /**
     * A closure object is built with the synchronizer and the argument, in place of a lambda.
     */
    override suspend fun openExisting(sidOrUniqueName: String): SyncDocument = synchronizer.doSynchronizeSuspend(
        DocumentsSynchronizerOpenExistingInlinedDoSynchronizeSuspendClosure(synchronizer, sidOrUniqueName)
    )

    override suspend fun setTtl(sidOrUniqueName: String, ttl: Duration) =
        synchronizer.doSynchronizeSuspend { synchronizer.delegate.setTtl(sidOrUniqueName, ttl) }

    /**
     * The data object is passed by reference to the closure; it is not copied here.
     */
    override suspend fun updateDocument(sidOrUniqueName: String, data: JsonObject) = synchronizer.doSynchronizeSuspend(
        DocumentsSynchronizerUpdateDocumentInlinedDoSynchronizeSuspendClosure(synchronizer, sidOrUniqueName, data)
    )

    /**
     * The Unit result comes back through doSynchronizeSuspend.
     */
    override suspend fun remove(sidOrUniqueName: String) = synchronizer.doSynchronizeSuspend(
        DocumentsSynchronizerRemoveInlinedDoSynchronizeSuspendClosure(synchronizer, sidOrUniqueName)
    )
}
