/*
 * Post-processes sliced expressions for the SQL path. The base class gets a factory that builds a
 * TupleExpressionTransformer, and that transformer's parameter-type processor calls back into this
 * object's processExpression. Every expression first goes through DbEngCaseSensitivityFixer and
 * then through the base processing. Guarded values whose only type is NULL are wrapped in a cast.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer

/**
 * The parameterTypeProcessor lambda names this object directly. Parameters handled by the tuple
 * transformer therefore get the same case-sensitivity pass and base processing as other
 * expressions.
 */
internal object DbEngSpecificSlicedPostprocessorForSql : DbEngSpecificSlicedPostprocessorBase({ dependencies ->
    TupleExpressionTransformer(
        dependencies.typeCalculator,
        dependencies.slicedParameters,
        parameterTypeProcessor = { DbEngSpecificSlicedPostprocessorForSql.processExpression(dependencies, it) })
}) {
    override fun processExpression(dependencies: ISlicedPostprocessorDependencies, expression: IExpression): IExpression {
        // This runs before super.processExpression, so the base processing sees the expression
        // after the visitor has handled it.
        DbEngCaseSensitivityFixer.visit(expression, dependencies)
        return super.processExpression(dependencies, expression)
    }

    override fun processDbGuardedValueExpression(
        dependencies: ISlicedPostprocessorDependencies,
        expression: DbGuardedValueExpression
    ): IExpression {
        // singleOrNull returns null when the type set is empty or has more than one member. The
        // cast below therefore happens only when NULL is the single type.
        val valueType = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, expression.value)
        // значение типа NULL явно приводится к ожидаемому типу
        if (valueType.types.singleOrNull() == dependencies.typeMap.null_) {
            // The cast takes its target from the guard's own valueType and valueTypeDescriptor,
            // not from the value's computed type.
            expression.value = CastExpression(expression.value.withoutParent(), expression.valueType, expression.valueTypeDescriptor)
        }
        // The guard node is kept and returned, unlike the H2 variant, which replaces guards with
        // their inner value.
        return expression
    }
}
