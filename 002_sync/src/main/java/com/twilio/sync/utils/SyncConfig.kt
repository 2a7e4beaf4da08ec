package com.twilio.sync.utils

/**
 * @param region the region of the backend the client connects to.
 * @param deferCertificateTrustToPlatform when true the platform's CA store is trusted instead of
 * the bundled certificates.
 */
data class SyncConfig(
    val region: String = "us1",
    val deferCertificateTrustToPlatform: Boolean = false,
)

fun getConfigurationUrl(config: SyncConfig): String = "https://cds.${config.region}.twilio.com/v4/Configuration"
