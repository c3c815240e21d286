package com.e1c.g5.treesql.execution.cache

import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.parser.api.ParsedNodeInfo

/**
 * The caches a connection's executors share.
 */
interface ITreeSqlCache {
    /**
     * Parsed batches by their TreeSQL text; only texts with parameters are cached, and the cached
     * ASTs are sealed.
     */
    val parsedAstCache: ICache<String, ParsedNodeInfo<Batch>>
}
