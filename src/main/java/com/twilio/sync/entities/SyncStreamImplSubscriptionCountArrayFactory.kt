package com.twilio.sync.entities

import kotlinx.coroutines.flow.Flow

// Makes the array that holds the latest value of each combined flow.
internal class SyncStreamImplSubscriptionCountArrayFactory(
    private val flows: Array<out Flow<Int>>,
) : () -> Array<Int?> {
    override fun invoke(): Array<Int?> = arrayOfNulls(flows.size)
}
