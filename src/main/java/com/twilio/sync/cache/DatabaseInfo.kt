/*
 * Pairs a database name with the instant it was last modified.
 */
package com.twilio.sync.cache

import kotlinx.datetime.Instant

class DatabaseInfo(
    val name: String,
    val lastModified: Instant,
)
