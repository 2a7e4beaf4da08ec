package com.twilio.sync.client

import android.content.Context
import com.twilio.sync.utils.SyncConfig
import com.twilio.twilsock.util.toClientMetadata
import com.twilio.util.ApplicationContextHolder
import com.twilio.util.TwilioException

/**
 * Returns a new [SyncClient] based on the given token.
 * @receiver the [Context] this sdk should use. It's applicationContext is needed internally
 * @param useLastUserAccount - whether the last user account should be used
 * @param config - custom Sync config
 * @param tokenProvider - function that should return a fresh access token when requested
 * @return the [SyncClient] instance, if no error occurred during it's creation.
 */
@Suppress("FunctionName")
@Throws(TwilioException::class)
suspend fun Context.SyncClient(
    useLastUserAccount: Boolean = true,
    config: SyncConfig = SyncConfig(),
    tokenProvider: suspend () -> String
): SyncClient {
    ApplicationContextHolder.setApplicationContext(applicationContext)
    val clientMetadata = toClientMetadata(
        this,
        "4.0.0-4c1bdb723",
        "sync"
    )

    return createSyncClient(
        useLastUserAccount,
        config,
        clientMetadata,
        null,
        tokenProvider
    )
}
