/*
 * Returns the cached Links row, or fetches links with getLinks and upserts them before returning.
 */
package com.twilio.sync.cache

import com.twilio.sync.sqldelight.cache.persistent.Links

internal suspend fun SyncCache.getOrPutLinks(getLinks: suspend () -> Links): Links =
    database.linksQueries.get().executeAsOneOrNull() ?: getLinks().also { database.linksQueries.upsert(it) }
