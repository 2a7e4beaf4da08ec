package com.twilio.sync.twilsock

/**
 * Notifies [TwilsockWrapper] about expired token.
 */
internal class TwilsockWrapperClosure1x9(private val wrapper: TwilsockWrapper) : () -> Unit  {
    override fun invoke() = wrapper.notifyTokenExpired()
}
