package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor
import java.math.BigDecimal
import java.math.BigInteger

/**
 * A constant value; numbers are held as [BigDecimal], NULL as `null`.
 */
class ConstantExpression(value: Any?) : QueryNodeBase(), IExpression {
    /**
     * The value.
     */
    val value: Any? = value

    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitConstantExpression(this, param)

    /**
     * The value is passed as it is, so a mutable value object would be shared by both nodes.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ConstantExpression =
        withPositionOf(ConstantExpression(value), keepPosition)

    /**
     * This prints the held value; a NULL constant prints as ConstantExpression(null).
     */
    override fun toString(): String = "ConstantExpression($value)"

    /**
     * Builders of constants.
     */
    companion object Description : IQueryNodeDescription {
        /** The constant TRUE. */
        fun boolTrue(): ConstantExpression = ConstantExpression(true)

        /** A string constant. */
        fun stringConst(value: String): ConstantExpression = ConstantExpression(value)

        /** A number constant, held as a [BigDecimal]. */
        fun number(value: Number): ConstantExpression = ConstantExpression(toBigDecimal(value))

        /** The constant NULL. */
        fun nullConst(): ConstantExpression = ConstantExpression(null)

        /** A constant of any value, held as it is. */
        fun arbitrary(value: Any?): ConstantExpression = ConstantExpression(value)

        /**
         * Whole types go through valueOf(Long), exact with scale 0. Others, such as Double, go
         * through toString, so 0.1 gives 0.1, not the binary expansion that BigDecimal(0.1) gives.
         * NaN and Infinity make the BigDecimal constructor throw NumberFormatException.
         */
        private fun toBigDecimal(value: Number): BigDecimal = when (value) {
            is BigDecimal -> value
            is BigInteger -> BigDecimal(value)
            is Int, is Long, is Short, is Byte -> BigDecimal.valueOf(value.toLong())
            else -> BigDecimal(value.toString())
        }
    }
}
