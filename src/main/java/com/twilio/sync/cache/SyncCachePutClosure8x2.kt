package com.twilio.sync.cache

internal typealias SyncCachePutClosure8x2 = PutBoundedItemAction
