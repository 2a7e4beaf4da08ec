/*
 * Sort direction with exactly two values, Ascending and Descending.
 */
package com.twilio.sync.utils

enum class QueryOrder { Ascending, Descending }
