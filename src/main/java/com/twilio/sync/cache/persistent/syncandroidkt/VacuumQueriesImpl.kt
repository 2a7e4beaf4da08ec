/*
 * Wraps one statement, SQLite VACUUM, which rebuilds the database file to reclaim unused space.
 */
package com.twilio.sync.cache.persistent.syncandroidkt

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.twilio.sync.sqldelight.cache.persistent.VacuumQueries

internal class VacuumQueriesImpl(
  private val database: SyncDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), VacuumQueries {
  override fun vacuum() {
    // The number is the driver's statement cache identifier, and zero parameters are bound.
    driver.execute(-1768309658, """VACUUM""", 0)
  }
}
