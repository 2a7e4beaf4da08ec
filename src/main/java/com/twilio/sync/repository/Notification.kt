package com.twilio.sync.repository

/**
 * A remote event of a subscribed entity, as the repository applies it.
 */
interface Notification
