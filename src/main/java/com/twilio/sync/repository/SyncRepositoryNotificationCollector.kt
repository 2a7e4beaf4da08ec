package com.twilio.sync.repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow collector which feeds all notifications into the SyncRepository for processing.
 */
internal class SyncRepositoryNotificationCollector(
    private val syncRepository: SyncRepository
) : FlowCollector<Notification> {

    override suspend fun emit(value: Notification) {
        syncRepository.handleRemoteNotification(value)
    }
}
