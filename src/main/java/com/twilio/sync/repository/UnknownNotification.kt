/*
 * Wraps a raw RemoteEvent as a Notification, keeping the event unchanged.
 */
package com.twilio.sync.repository

import com.twilio.sync.subscriptions.RemoteEvent

data class UnknownNotification(val remoteEvent: RemoteEvent) : Notification
