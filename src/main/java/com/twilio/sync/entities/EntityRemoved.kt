package com.twilio.sync.entities

import com.twilio.util.ErrorInfo
import com.twilio.util.ErrorReason
import com.twilio.util.TwilioException
import io.ktor.http.HttpStatusCode

// The error of an entity found removed while it was being opened
internal fun removedError(entity: String) =
    TwilioException(ErrorInfo(ErrorReason.CommandPermanentError, HttpStatusCode.NotFound.value, 54100, "$entity is removed"))
