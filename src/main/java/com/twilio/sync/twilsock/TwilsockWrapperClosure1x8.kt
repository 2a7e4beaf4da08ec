package com.twilio.sync.twilsock

/**
 * Notifies [TwilsockWrapper] about impending token expiration.
 */
internal class TwilsockWrapperClosure1x8(private val wrapper: TwilsockWrapper) : () -> Unit  {
    override fun invoke() = wrapper.notifyTokenAboutToExpire()
}
