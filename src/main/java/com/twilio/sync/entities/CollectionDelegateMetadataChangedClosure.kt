/*
 * Flow step that hands each metadata value to handleMetadataChanged, which ignores values older
 * than the stored one.
 */
package com.twilio.sync.entities

import com.twilio.sync.utils.CollectionMetadata

internal class CollectionDelegateMetadataChangedClosure(
    private val delegate: CollectionDelegate
) : suspend (CollectionMetadata) -> Unit {
    override suspend fun invoke(metadata: CollectionMetadata) {
        delegate.handleMetadataChanged(metadata)
    }
}
