package com.e1c.g5.treesql.ast

/**
 * Supplies the node descriptions that a node class defines (usually its companion object does).
 */
interface IQueryNodeDescriptionProvider {
    /**
     * All descriptions this provider defines.
     */
    fun getDescriptions(): Collection<IQueryNodeDescription>
}
