package com.twilio.sync.twilsock

/**
 * Notifies [TwilsockWrapper] about expired token.
 */
internal class TwilsockWrapperTokenExpiredListener(private val wrapper: TwilsockWrapper) : () -> Unit  {
    override fun invoke() = wrapper.notifyTokenExpired()
}
