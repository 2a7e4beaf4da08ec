package com.twilio.sync.client

import com.twilio.sync.operations.ConfigurationResponse
import com.twilio.sync.operations.GetConfigurationOperation
import com.twilio.twilsock.client.Twilsock
import com.twilio.twilsock.commands.CommandsConfig
import kotlinx.coroutines.CoroutineScope

// Requests the configuration (the service links) from the backend
internal suspend fun requestConfiguration(
    coroutineScope: CoroutineScope,
    twilsock: Twilsock,
    url: String,
    commandsConfig: CommandsConfig
): ConfigurationResponse = GetConfigurationOperation(coroutineScope, commandsConfig, url).execute(twilsock)
