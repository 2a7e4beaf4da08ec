package com.twilio.sync.utils

/**
 * @param region the region of the backend the client connects to.
 * @param deferCertificateTrustToPlatform when true the platform's CA store is trusted instead of
 * the bundled certificates.
 * @param cacheMaxSize the size in bytes the cache databases are cleaned down to when a client starts.
 */
data class SyncConfig(
    val region: String = "us1",
    val deferCertificateTrustToPlatform: Boolean = false,
    val cacheMaxSize: Long = 100L * 1024 * 1024,
)

fun getConfigurationUrl(config: SyncConfig): String = "https://cds.${config.region}.twilio.com/v4/Configuration"
