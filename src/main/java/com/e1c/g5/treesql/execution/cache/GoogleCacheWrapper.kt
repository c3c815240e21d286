/*
 * Adapts a Guava Cache to the ICache interface, with every method forwarding to the wrapped cache.
 * Instances come only from the companion factories, which either wrap a given cache or build a new
 * one, unbounded or capped by entry count.
 */
package com.e1c.g5.treesql.execution.cache

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.common.util.concurrent.UncheckedExecutionException
import java.util.concurrent.ExecutionException

class GoogleCacheWrapper<TKey, TValue> private constructor(
  private val cacheImpl: Cache<TKey, TValue>
) : ICache<TKey, TValue> {
  companion object {
    @JvmStatic
    fun <TKey, TValue> wrap(cacheImpl: Cache<TKey, TValue>): ICache<TKey, TValue> {
      return GoogleCacheWrapper(cacheImpl)
    }

    @JvmStatic
    fun <TKey, TValue> create(): ICache<TKey, TValue> {
      // No size limit or expiry is configured, so entries stay until invalidated.
      return wrap(CacheBuilder.newBuilder().build<TKey, TValue>())
    }

    @JvmStatic
    fun <TKey, TValue> create(maxSize: Int): ICache<TKey, TValue> {
      require(maxSize >= 0)
      // A size of zero skips Guava and returns FakeCache.getFakeCache() instead, while a negative
      // size fails the require with IllegalArgumentException.
      return if (maxSize == 0) FakeCache.getFakeCache()
      else wrap(CacheBuilder.newBuilder().maximumSize(maxSize.toLong()).build<TKey, TValue>())
    }
  }

  override fun getIfPresent(key: TKey): TValue? {
    return this.cacheImpl.getIfPresent(key)
  }

  override fun get(key: TKey, loader: () -> TValue): TValue {
    // Guava runs the loader only on a miss and stores its result for later calls with the same
    // key; what the loader throws is rethrown unwrapped.
    return try {
      this.cacheImpl.get(key) {
        loader.invoke()
      }
    } catch (e: UncheckedExecutionException) {
      // If the wrapper carries no cause, the wrapper itself is thrown.
      throw e.cause ?: e
    } catch (e: ExecutionException) {
      throw e.cause ?: e
    }
  }

  override fun invalidate(key: TKey) {
    this.cacheImpl.invalidate(key)
  }

  override fun invalidateAll() {
    this.cacheImpl.invalidateAll()
  }
}
