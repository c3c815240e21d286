package com.e1c.g5.treesql.lang.execution

/**
 * How the processed statements of an access control may share the statement cache.
 */
enum class AccessControlCachePartition {
    /** Statements are cached per set of rights: the cache key records the read rights and predicates used. */
    REGULAR,

    /** Anonymous access: all such statements share one rights key. */
    ANONYMOUS,

    /** Access that needs no rights and no predicates: statements share one rights key. */
    NO
}
