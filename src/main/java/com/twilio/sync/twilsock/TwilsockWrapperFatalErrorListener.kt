/*
 * Adapts the transport's fatal error callback: each ErrorInfo it receives is passed to the
 * wrapper's notifyFatalError.
 */
package com.twilio.sync.twilsock

import com.twilio.util.ErrorInfo

/**
 * Notifies [TwilsockWrapper] about fatal error
 */
internal class TwilsockWrapperFatalErrorListener(private val wrapper: TwilsockWrapper) : (ErrorInfo) -> Unit {
    override fun invoke(it: ErrorInfo) = wrapper.notifyFatalError(it)
}
