package com.e1c.g5.treesql.execution.impl.caching

/**
 * Snapshot of the shape of a temp table or a transient source, field by field, used in cache keys
 * to tell whether a view has changed since a statement over it was cached.
 */
data class ViewProjection(
    val fields: List<FieldProjection>
)
