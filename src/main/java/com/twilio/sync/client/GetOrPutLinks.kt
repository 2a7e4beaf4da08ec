/*
 * Reads the single links row from the persistent cache. On a miss, it fetches the configuration
 * over Twilsock and stores the returned links.
 */
package com.twilio.sync.client

import com.twilio.sync.cache.SyncCache
import com.twilio.sync.sqldelight.cache.persistent.Links
import com.twilio.sync.utils.SyncConfig
import com.twilio.sync.utils.getConfigurationUrl
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.CommandsConfig
import kotlinx.coroutines.CoroutineScope

// Returns the cached links, or requests the configuration and caches its links
internal suspend fun getOrPutLinks(
        cache: SyncCache,
        localAccountUsed: Boolean,
        syncConfig: SyncConfig,
        coroutineScope: CoroutineScope,
        twilsock: Twilsock,
        commandsConfig: CommandsConfig
): Links = cache.database.linksQueries.get().executeAsOneOrNull() ?: run {
    // A cache miss is fatal when localAccountUsed is true: check throws IllegalStateException
    // before any request is sent.
    check(!localAccountUsed) { "Cannot use localAccount: links are not cached" }
    val url = getConfigurationUrl(syncConfig)
    val configurationResponse = requestConfiguration(coroutineScope, twilsock, url, commandsConfig)
    val links = configurationResponse.links.toLinks()
    // Upserting the row means later calls find it in the cache and skip the network request.
    cache.database.linksQueries.upsert(links)
    links
}
