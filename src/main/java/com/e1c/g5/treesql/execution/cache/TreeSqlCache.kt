package com.e1c.g5.treesql.execution.cache

import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.parser.api.ParsedNodeInfo

/**
 * The plain [ITreeSqlCache]: a Guava cache of at most [parsedAstCacheSize] parsed batches; a size
 * of zero switches the cache off.
 */
class TreeSqlCache(parsedAstCacheSize: Int) : ITreeSqlCache {
    /**
     * With the connection's size of 100, at most 100 parsed batches are kept per instance.
     */
    override val parsedAstCache: ICache<String, ParsedNodeInfo<Batch>> =
        GoogleCacheWrapper.create(parsedAstCacheSize)
}
