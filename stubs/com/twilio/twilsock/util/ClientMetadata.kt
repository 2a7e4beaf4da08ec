// Stand-in for the outside socket-transport library: the description of the client (product, SDK
// version, device) that the transport is given when it is created.
package com.twilio.twilsock.util

import android.content.Context
import android.os.Build

data class ClientMetadata(
    val product: String,
    val sdkVersion: String,
    val appName: String,
    val osVersion: String,
    val deviceModel: String,
)

fun toClientMetadata(context: Context, version: String, product: String) = ClientMetadata(
    product = product,
    sdkVersion = version,
    appName = context.packageName,
    osVersion = Build.VERSION.RELEASE ?: "",
    deviceModel = Build.MODEL ?: "",
)
