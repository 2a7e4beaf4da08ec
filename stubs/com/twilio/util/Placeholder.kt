package com.twilio.util
