/*
 * Looks up parameters by ShortName and returns them as a single constant, a list of expressions or
 * an expression built from a comparison; isListParameter reports whether a name is a list
 * parameter.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression

interface IParameterValueProvider {
    fun getValue(slicedName: ShortName): ConstantExpression
    /**
     * The result is any IExpression, so it need not be a CompareExpression.
     */
    fun getListCompareExpression(slicedName: ShortName, listCompare: CompareExpression): IExpression
    fun getListExpressions(slicedName: ShortName): List<IExpression>
    fun isListParameter(slicedName: ShortName): Boolean
}
