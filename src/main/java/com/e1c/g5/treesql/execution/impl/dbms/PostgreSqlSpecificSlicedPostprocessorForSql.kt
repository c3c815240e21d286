/*
 * Variant with no tuple transformer that adds PostgreSQL handling for concatenation, LIKE and
 * guarded values on top of the shared base rewrites.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.common.DatabaseType
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.MatchesExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression

internal object PostgreSqlSpecificSlicedPostprocessorForSql : PostgreSqlSpecificSlicedPostprocessorBase(null) {
    override fun processConcatenationExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: ConcatenationExpression
    ): IExpression {
        val type = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression)

        // A concatenation whose calculated type set includes string is wrapped in a string cast
        // using the calculated string descriptor. Other concatenations are returned unchanged.
        if (dependencies.typeMap.string in type.typeSet) {
            return CastExpression(
                expression.withoutParent(),
                dependencies.typeMap.string,
                type.stringDescriptor()
            )
        }

        return expression
    }

    override fun processLikeExpression(
        dependencies: ISlicedPostprocessorDependencies,
        node: LikeExpression
    ): MatchesExpression {
        // LIKE is turned into a matches expression through the shared helper, with PostgreSQL as
        // the target database type.
        return generateMatchedFromLike(dependencies, DatabaseType.POSTGRESQL, node)
    }

    override fun processDbGuardedValueExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: DbGuardedValueExpression
    ): IExpression {
        val valueType = dependencies.typeCalculator.getExpressionType(
            dependencies.typeSystemContext,
            expression.value
        )
        // When the guarded value's only type is the null type, the value is cast to the
        // expression's declared value type and descriptor. The guard node itself is kept and
        // returned.
        if (valueType.types.singleOrNull() == dependencies.typeMap.null_) {
            expression.value = CastExpression(
                expression.value.withoutParent(),
                expression.valueType,
                expression.valueTypeDescriptor
            )
        }
        return expression
    }
}
