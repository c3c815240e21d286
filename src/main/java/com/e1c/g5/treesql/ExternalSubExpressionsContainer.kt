package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.ShortName

/**
 * Collects the external sub-expressions of a statement under names it gives them.
 */
class ExternalSubExpressionsContainer {
    private val byName = LinkedHashMap<ShortName, ExternalSubExpression>()

    /** The registered sub-expressions by name, in registration order. */
    val expressions: Map<ShortName, ExternalSubExpression>
        get() = byName

    /**
     * Registers [expression] and returns the new name it is known by.
     */
    fun registerExpression(expression: ExternalSubExpression): ShortName {
        // Every call gets a new name (1, 2, 3…), even for an equal expression.
        val name = ShortName(NAMESPACE, "${byName.size + 1}")
        byName[name] = expression
        return name
    }

    private companion object {
        /** Namespace of the names given here, which keeps them apart from the names in the text. */
        const val NAMESPACE = "external"
    }
}
