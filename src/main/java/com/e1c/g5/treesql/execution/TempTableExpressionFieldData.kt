/*
 * Holds a temp table field's name and type domain plus an attached expression; the same name fills
 * both leading FieldData arguments.
 */
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.treesql.ast.expressions.IExpression

internal class TempTableExpressionFieldData(
    name: ShortName,
    typeDomain: TypeDomain,
    val expression: IExpression
) : FieldData(name, name, typeDomain) {
    /**
     * Always throws UnsupportedOperationException, so converting this data into a view field never
     * succeeds.
     */
    override fun toField(view: IView): IField {
        throw UnsupportedOperationException()
    }
}
