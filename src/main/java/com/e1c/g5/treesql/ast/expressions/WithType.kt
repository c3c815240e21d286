package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.withoutParent

/**
 * The expression with its types given as [type]: a parameter becomes a new parameter node of that type; any other
 * expression is detached and wrapped in a [RestrictedTypesExpression].
 */
fun IExpression.withType(type: TypeMirrorDomain): IExpression = when (this) {
    is ParameterExpression -> ParameterExpression(name, outer, derivative, type).also { it.position = position }
    else -> RestrictedTypesExpression(withoutParent(), type)
}
