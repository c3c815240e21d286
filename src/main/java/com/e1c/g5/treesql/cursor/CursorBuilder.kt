package com.e1c.g5.treesql.cursor

import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5rt.types.IG5Type

/**
 * Builds the condition that selects the rows of a cursor before or after its current row.
 */
object CursorBuilder {
    /**
     * Builds the condition as the terms of an OR: the term i holds when the first i - 1 order items equal the
     * current values and the item i is past its current value in [direction].
     *
     * @param nullsOrder where NULL goes in an ascending order
     * @param order the order items
     * @param currentValues the values of the order items at the current row, one per item
     * @param includeCurrent whether the current row itself satisfies the condition
     */
    fun createCursorCondition(
        typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
        baseValueConverter: BaseValueConverter<IG5Type>,
        nullsOrder: NullsOrder,
        order: List<OrderItem>,
        currentValues: List<ConstantExpression>,
        direction: CursorDirection,
        includeCurrent: Boolean,
    ): List<IExpression> {
        TODO("issue 6: cursor condition over the order items")
    }
}
