package com.twilio.sync.example

import android.os.Looper
import android.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the example under Robolectric, the Android host here, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        // The transport stand-in reads the token as a JWT: an hour from now, for the identity "example".
        val payload = """{"exp":${System.currentTimeMillis() / 1000 + 3600},"identity":"example"}"""
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        val token = "e30." + Base64.encodeToString(payload.toByteArray(), flags) + ".example"
        var finished = false
        runSyncExample(RuntimeEnvironment.getApplication(), token) { finished = true }
        val deadline = System.currentTimeMillis() + 30_000
        while (!finished) {
            check(System.currentTimeMillis() < deadline) { "The example did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
