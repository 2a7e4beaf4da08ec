package com.twilio.sync.cache

/** What a write did to the cache; [data] is what the cache holds afterwards. */
internal sealed class CacheResult<T> {
    abstract val data: T

    data class Added<T>(override val data: T) : CacheResult<T>()

    data class Updated<T>(override val data: T, val previousData: T) : CacheResult<T>()

    data class Removed<T>(override val data: T) : CacheResult<T>()

    data class NotModified<T>(override val data: T) : CacheResult<T>()
}
