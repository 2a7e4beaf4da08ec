/*
 * Exposes a single vacuum operation for the persistent cache database.
 */
package com.twilio.sync.sqldelight.cache.persistent

import com.squareup.sqldelight.Transacter

interface VacuumQueries : Transacter {
  fun vacuum()
}
