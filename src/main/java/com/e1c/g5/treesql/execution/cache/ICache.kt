package com.e1c.g5.treesql.execution.cache

/**
 * A cache of values by key; an entry may be evicted at any time, so a miss must always be
 * recoverable by computing the value again.
 */
interface ICache<TKey, TValue> {
    /**
     * Returns the value cached for [key], or null when there is none.
     */
    fun getIfPresent(key: TKey): TValue?

    /**
     * Returns the value cached for [key]; on a miss runs [loader] and caches its result.
     */
    fun get(key: TKey, loader: () -> TValue): TValue

    /**
     * Removes the entry of [key], if any.
     */
    fun invalidate(key: TKey)

    /**
     * Removes every entry.
     */
    fun invalidateAll()

    /**
     * Caches [value] for [key] unless a value is already cached for it, and returns the value
     * cached afterwards, so concurrent callers all get the entry that won.
     */
    fun putOrGet(key: TKey, value: TValue): TValue = get(key) { value }
}
