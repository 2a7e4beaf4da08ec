/*
 * Signals that the document with this sid was removed.
 */
package com.twilio.sync.repository

data class DocumentRemovedNotification(val documentSid: String) : Notification
