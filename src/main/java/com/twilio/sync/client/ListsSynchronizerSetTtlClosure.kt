package com.twilio.sync.client

import com.twilio.sync.utils.Synchronizer
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

// Sets the time-to-live of a list on the synchronized Lists delegate.
class ListsSynchronizerSetTtlClosure(
    private val synchronizer: Synchronizer<Lists>,
    private val sidOrUniqueName: String,
    private val ttl: Duration
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        synchronizer.delegate.setTtl(sidOrUniqueName, ttl)
    }
}
