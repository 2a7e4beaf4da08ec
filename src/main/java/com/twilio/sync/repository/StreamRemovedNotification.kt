/*
 * Notification that carries only the sid of a stream that was removed.
 */
package com.twilio.sync.repository

data class StreamRemovedNotification(val streamSid: String) : Notification
