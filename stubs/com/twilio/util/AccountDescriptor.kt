// Stand-in for the outside common-utilities library: names the account a client works for (the cache
// derives its database name from it).
package com.twilio.util

data class AccountDescriptor(
    val accountSid: String,
    val instanceSid: String,
    val identity: String,
)
