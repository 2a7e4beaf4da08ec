// Stand-in for the outside common-utilities library: the logger the code writes through. One process-wide
// level (the android.util.Log priorities, VERBOSE 2 .. ASSERT 7, 8 silences all) filters every logger;
// output goes to android.util.Log under the class's simple name.
package com.twilio.util

import android.util.Log
import kotlin.reflect.KClass

class Logger(private val tag: String) {

    val isDebugEnabled: Boolean get() = logLevel <= Log.DEBUG

    val isInfoEnabled: Boolean get() = logLevel <= Log.INFO

    val isWarnEnabled: Boolean get() = logLevel <= Log.WARN

    val isErrorEnabled: Boolean get() = logLevel <= Log.ERROR

    @JvmOverloads
    fun d(message: String, t: Throwable? = null) {
        if (isDebugEnabled) Log.d(tag, message, t)
    }

    inline fun d(message: () -> String) {
        if (isDebugEnabled) d(message())
    }

    fun info(message: String) {
        if (isInfoEnabled) Log.i(tag, message)
    }

    inline fun i(message: () -> String) {
        if (isInfoEnabled) info(message())
    }

    @JvmOverloads
    fun w(message: String, t: Throwable? = null) {
        if (isWarnEnabled) Log.w(tag, message, t)
    }

    inline fun w(t: Throwable? = null, message: () -> String) {
        if (isWarnEnabled) w(message(), t)
    }

    fun e(message: String) {
        if (isErrorEnabled) Log.e(tag, message)
    }

    companion object {
        @JvmStatic
        @Volatile
        var logLevel: Int = Log.INFO

        @JvmStatic
        fun getLogger(kClass: KClass<*>): Logger = Logger(kClass.simpleName ?: "Sync")
    }
}

val Any.logger: Logger
    @JvmName("logger") get() = getLogger()

fun Any.getLogger(): Logger = Logger.getLogger(this::class)
