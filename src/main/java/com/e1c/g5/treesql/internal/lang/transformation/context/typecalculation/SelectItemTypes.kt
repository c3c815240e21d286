package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext

/**
 * The types of the result column [columnIndex] of [select]: the union of the types of that column over all union
 * parts (see [unionTypeDomains]). The select lists must hold expression items only (no `*`).
 */
fun getSelectItemTypeDomain(
    typeSystemContext: ITypeSystemContext,
    typeCalculator: ITypeCalculator,
    select: SelectStatement,
    columnIndex: Int
): TypeMirrorDomain = unionTypeDomains(
    select.unionParts.map { part ->
        val item = part.selectList[columnIndex] as ExpressionSelectListItem
        // Every union part must have an item at columnIndex, and the cast fails on a `*` item.
        // Each part is typed through the calculator, so its expressions land in the calculator's
        // cache.
        typeCalculator.getExpressionType(typeSystemContext, item.expression)
    }
)
