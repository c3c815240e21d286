package com.e1c.g5.treesql.execution.cache

/**
 * A cache that keeps nothing: every lookup misses and every loader runs. Used where caching is
 * switched off (a cache size of zero).
 */
object FakeCache : ICache<Any?, Any?> {
    /**
     * Returns the shared instance typed for the caller's keys and values; it holds no entries,
     * so the cast is safe.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <TKey, TValue> getFakeCache(): ICache<TKey, TValue> = this as ICache<TKey, TValue>

    override fun getIfPresent(key: Any?): Any? = null

    /**
     * The loader runs on every call and its result is not kept, so putOrGet always returns the
     * value it is given.
     */
    override fun get(key: Any?, loader: () -> Any?): Any? = loader()

    override fun invalidate(key: Any?) {}

    override fun invalidateAll() {}
}
