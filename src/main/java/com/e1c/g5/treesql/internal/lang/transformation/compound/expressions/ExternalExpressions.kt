package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.treesql.SingleValueTransformer
import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * An expression whose value is the value of the external expression [expression] transformed by [transformer].
 */
fun applyTransformationToExternalExpression(expression: IExpression, transformer: SingleValueTransformer): IExpression {
    TODO("issue 10: transformation of external expressions")
}
