package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbArbitraryFunctionExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.withoutParent

/**
 * Makes the file engine (DBENG8) compare strings as the type system says: where an operand of a comparison, an IN
 * list or a LIKE is a case-insensitive string, all its operands are compared in upper case.
 */
internal object DbEngCaseSensitivityFixer {
    private const val UPPER = "UPPER"

    /**
     * Fixes [node] and the nodes below it in place; operands fixed before are left as they are.
     */
    fun visit(node: IQueryNode, dependencies: ISlicedPostprocessorDependencies) {
        // The nodes are copied first because the loop replaces operands in the tree it walks;
        // UPPER nodes added here are not revisited.
        for (found in node.nodeSequence().toList()) {
            when (found) {
                is CompareExpression -> if (anyCaseInsensitive(dependencies, found.first, found.second)) {
                    found.first = upper(dependencies, found.first)
                    found.second = upper(dependencies, found.second)
                }
                is InListExpression -> if (anyCaseInsensitive(dependencies, found.check, *found.list.toTypedArray())) {
                    found.check = upper(dependencies, found.check)
                    found.list.indices.forEach { found.list[it] = upper(dependencies, found.list[it]) }
                }
                is LikeExpression -> if (anyCaseInsensitive(dependencies, found.check)) {
                    found.check = upper(dependencies, found.check)
                    found.pattern = upper(dependencies, found.pattern)
                }
            }
        }
    }

    private fun anyCaseInsensitive(dependencies: ISlicedPostprocessorDependencies, vararg operands: IExpression) =
        operands.any {
            // Operands that are DB function calls, such as an UPPER added before, never count as
            // case-insensitive.
            it !is DbArbitraryFunctionExpression &&
                dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, it)
                    .stringDescriptor()?.caseSensitive == false
        }

    private fun upper(dependencies: ISlicedPostprocessorDependencies, operand: IExpression): IExpression {
        // This avoids wrapping twice, as in UPPER(UPPER(x)).
        if (operand is DbArbitraryFunctionExpression && operand.name == UPPER) return operand
        val type = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, operand)
        // The operand is detached so the new call can own it, and the call keeps the operand's
        // type for later type checks.
        return DbArbitraryFunctionExpression(UPPER, listOf(operand.withoutParent()), type)
    }
}
