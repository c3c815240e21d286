/*
 * Parameter provider for queries that have no parameters: any lookup, including the
 * isListParameter check, throws an IllegalArgumentException with no message.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.CompareExpression

internal object EmptyParameterValueProvider : IParameterValueProvider {

    /**
     * A throw expression has type Nothing, which fits any return type the interface declares.
     */
    override fun getValue(slicedName: ShortName) = throw IllegalArgumentException()
    override fun getListCompareExpression(slicedName: ShortName, listCompare: CompareExpression) = throw IllegalArgumentException()
    override fun getListExpressions(slicedName: ShortName) = throw IllegalArgumentException()
    override fun isListParameter(slicedName: ShortName) = throw IllegalArgumentException()

}
