package com.e1c.g5.treesql.execution.impl.dmf

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.execution.impl.IParameterValueProvider

/**
 * The [values] of the sliced parameters of a statement, by name; a parameter whose value is a list is a list parameter.
 */
internal class SlicedParameterValueProvider(private val values: Map<ShortName, Any?>) : IParameterValueProvider {
    /**
     * An unknown name throws NoSuchElementException.
     */
    override fun getValue(slicedName: ShortName) = ConstantExpression(values.getValue(slicedName))

    /** `x = &list` as `x IN (values)`, `x <> &list` as `x NOT IN (values)`. */
    override fun getListCompareExpression(slicedName: ShortName, listCompare: CompareExpression): IExpression {
        // This takes whichever side is not the parameter, so &list = x also gives x IN (values).
        val other = listCompare.first.takeUnless { it is ParameterExpression && it.name == slicedName } ?: listCompare.second
        // The operand is copied because listCompare still owns it. Only NOT_EQ negates; every
        // other operator gives IN.
        return InListExpression(other.deepCopy(), getListExpressions(slicedName), listCompare.operator == CompareOperator.NOT_EQ)
    }

    /**
     * A value that is not a collection fails the cast.
     */
    override fun getListExpressions(slicedName: ShortName) = (values.getValue(slicedName) as Collection<*>).map { ConstantExpression(it) }

    /**
     * An absent name or a null value is not a list parameter.
     */
    override fun isListParameter(slicedName: ShortName) = values[slicedName] is Collection<*>
}
