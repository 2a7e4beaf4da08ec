// Stand-in for the outside socket-transport library: settings shared by the commands (operations).
package com.twilio.twilsock.commands

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

data class CommandsConfig(val httpTimeout: Duration = 10.seconds)
