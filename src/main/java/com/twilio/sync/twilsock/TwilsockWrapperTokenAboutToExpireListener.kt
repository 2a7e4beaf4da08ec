package com.twilio.sync.twilsock

/**
 * Notifies [TwilsockWrapper] about impending token expiration.
 */
internal class TwilsockWrapperTokenAboutToExpireListener(private val wrapper: TwilsockWrapper) : () -> Unit  {
    override fun invoke() = wrapper.notifyTokenAboutToExpire()
}
