package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.dbms.DbTypeMirrorRegistry
import com.e1c.g5.treesql.SingleValueTransformer
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ComposeExpression
import com.e1c.g5.treesql.ast.misc.deepCopy

/**
 * An expression whose value is the value of the external expression [expression] transformed by [transformer]: a
 * string computed in memory on the DMF source route.
 */
fun applyTransformationToExternalExpression(expression: IExpression, transformer: SingleValueTransformer): IExpression {
    val typeMap = DbTypeMirrorRegistry.typeMap
    // The tree gets a copy, so the caller's node stays where it is; the result is typed as a
    // string whatever the type of the value.
    return ComposeExpression(expression.deepCopy(), transformer::transform, TypeMirrorDomain.create(typeMap, typeMap.string, null))
}
