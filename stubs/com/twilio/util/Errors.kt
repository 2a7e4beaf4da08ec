// Stand-in for the outside common-utilities library: the error types that operations, the cache and the
// Java layer pass around (ErrorInfo, ErrorReason, TwilioException) and the conversion of any failure
// into a TwilioException.
package com.twilio.util

enum class ErrorReason {
    Unknown,
    CommandRecoverableError,
    CommandPermanentError,
    CannotParse,
    IteratorError,
    Timeout,
    TransportDisconnected,
    TokenExpired,
    Unauthorized,
}

data class ErrorInfo(
    val reason: ErrorReason = ErrorReason.Unknown,
    val status: Int = 0,
    val code: Int = 0,
    val message: String = "",
)

class TwilioException(val errorInfo: ErrorInfo) : Exception(errorInfo.message)

/** Returns this if it is a [TwilioException] already, else wraps it with the given [reason]. */
fun Throwable.toTwilioException(reason: ErrorReason): TwilioException =
    this as? TwilioException
        ?: TwilioException(ErrorInfo(reason, message = message ?: toString())).also { it.initCause(this) }
