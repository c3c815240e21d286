package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext

/**
 * The types of the result column [columnIndex] of [select]: the union of the types of that column over all union
 * parts.
 */
fun getSelectItemTypeDomain(
    typeSystemContext: ITypeSystemContext,
    typeCalculator: ITypeCalculator,
    select: SelectStatement,
    columnIndex: Int
): TypeMirrorDomain {
    TODO("issue 6: type of a select list column over union parts")
}
