package com.twilio.sync.cache.persistent

import androidx.sqlite.db.SupportSQLiteDatabase
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import com.twilio.util.AccountDescriptor
import com.twilio.util.ApplicationContextHolder

/**
 * DriverFactory builds all the configurations to create our SyncDatabase (SQLDelight database).
 *
 * By static nature of Android platform we are calling [ApplicationContextHolder.getApplicationContext] to receive platform
 * dependent [android.content.Context]. In shared/commonMain source set the DriverFactory receive params as in-mem-data
 * information and [AccountDescriptor] instance to create AndroidSqliteDriver instance.
 */
class DriverFactory {
    fun createDriver(accountDescriptor: AccountDescriptor, isInMemoryDatabase: Boolean): SqlDriver {
        val context = ApplicationContextHolder.getApplicationContext()
        val name = if (isInMemoryDatabase) null else getDatabaseName(accountDescriptor)
        return AndroidSqliteDriver(
            schema = SyncDatabase.schema,
            context = context,
            name = name,
            callback = object : AndroidSqliteDriver.Callback(SyncDatabase.schema) {
                override fun onConfigure(db: SupportSQLiteDatabase) {
                    super.onConfigure(db)
                    setPragma(db, "JOURNAL_MODE = OFF")
                }

                private fun setPragma(db: SupportSQLiteDatabase, pragma: String) {
                    val cursor = db.query("PRAGMA $pragma")
                    cursor.moveToFirst()
                    cursor.close()
                }
            }
        )
    }
}
