/*
 * Models a binary arithmetic node whose operator is fixed at construction and whose two operands
 * can be replaced while the node is unsealed. Operands are attached through adopt and replaceChild
 * from QueryNodeBase, so each must arrive without a parent. childNodes, accept and deepCopyRaw let
 * nodeSequence and visitors walk the node and clone it. The companion builds one node per operator
 * and wraps Number operands with ConstantExpression.number. The extension forms carry JvmName
 * because, on the JVM, a companion extension IExpression.add(IExpression) and add(IExpression,
 * IExpression) would get the same signature.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A binary arithmetic operation on two numbers.
 */
class ArithmeticExpression(
    operation: ArithmeticOperation,
    first: IExpression,
    second: IExpression,
) : QueryNodeBase(), IExpression {
    /**
     * The operator.
     */
    val operation: ArithmeticOperation = operation

    /**
     * The left operand.
     */
    var first: IExpression = adopt(first)
        set(value) {
            // replaceChild throws if this node is sealed and does nothing when the same operand is
            // assigned again. It detaches the old operand only while that operand's parent is
            // still this node. It then attaches the new one, which throws if it already belongs to
            // another parent, so call withoutParent() first on an operand taken from another tree.
            field = replaceChild(field, value)
        }

    /**
     * The right operand.
     */
    var second: IExpression = adopt(second)
        set(value) {
            // The rules are the same as for first. For example, a.second = b.first fails while b
            // is the parent of b.first, but a.second = b.first.withoutParent() works because it
            // detaches the operand, or deep copies it if it is sealed.
            field = replaceChild(field, value)
        }

    /**
     * A new read-only two-element list is built on each call, left operand first, so nodeSequence
     * yields first before second and a replaced operand shows up on the next read.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(first, second)

    /**
     * Double dispatch: the visitor receives this node and param unchanged, and its result is
     * returned as is.
     */
    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitArithmeticExpression(this, param)

    /**
     * The copy shares the operator and gets recursive copies of both operands. It starts unsealed
     * and without a parent, and keeps the text position only when keepPosition is true; otherwise
     * its position stays TextPosition.EMPTY.
     */
    override fun deepCopyRaw(keepPosition: Boolean): ArithmeticExpression = withPositionOf(
        ArithmeticExpression(operation, copyChild(first, keepPosition), copyChild(second, keepPosition)),
        keepPosition,
    )

    /**
     * Builders of arithmetic nodes, both as two-operand functions and as extensions on the left operand; a number
     * operand becomes a decimal constant. The operands must have no parent.
     */
    companion object Description : IQueryNodeDescription {
        /** `first + second` */
        fun add(first: IExpression, second: IExpression): ArithmeticExpression =
            ArithmeticExpression(ArithmeticOperation.ADDITION, first, second)

        /** `first + second` */
        fun add(first: IExpression, second: Number): ArithmeticExpression = add(first, ConstantExpression.number(second))

        /** `this + second` */
        @JvmName("addTo")
        fun IExpression.add(second: IExpression): ArithmeticExpression = add(this, second)

        /** `this + second` */
        @JvmName("addTo")
        fun IExpression.add(second: Number): ArithmeticExpression = add(this, second)

        /** `first - second` */
        fun subtract(first: IExpression, second: IExpression): ArithmeticExpression =
            ArithmeticExpression(ArithmeticOperation.SUBTRACTION, first, second)

        /** `first - second` */
        fun subtract(first: IExpression, second: Number): ArithmeticExpression =
            subtract(first, ConstantExpression.number(second))

        /** `this - second` */
        @JvmName("subtractFrom")
        fun IExpression.subtract(second: IExpression): ArithmeticExpression = subtract(this, second)

        /** `this - second` */
        @JvmName("subtractFrom")
        fun IExpression.subtract(second: Number): ArithmeticExpression = subtract(this, second)

        /** `first * second` */
        fun multiply(first: IExpression, second: IExpression): ArithmeticExpression =
            ArithmeticExpression(ArithmeticOperation.MULTIPLICATION, first, second)

        /** `first * second` */
        fun multiply(first: IExpression, second: Number): ArithmeticExpression =
            multiply(first, ConstantExpression.number(second))

        /** `this * second` */
        @JvmName("multiplyBy")
        fun IExpression.multiply(second: IExpression): ArithmeticExpression = multiply(this, second)

        /** `this * second` */
        @JvmName("multiplyBy")
        fun IExpression.multiply(second: Number): ArithmeticExpression = multiply(this, second)

        /** `first / second` */
        fun divide(first: IExpression, second: IExpression): ArithmeticExpression =
            ArithmeticExpression(ArithmeticOperation.DIVISION, first, second)

        /** `first / second` */
        fun divide(first: IExpression, second: Number): ArithmeticExpression =
            divide(first, ConstantExpression.number(second))

        /** `this / second` */
        @JvmName("divideBy")
        fun IExpression.divide(second: IExpression): ArithmeticExpression = divide(this, second)

        /** `this / second` */
        @JvmName("divideBy")
        fun IExpression.divide(second: Number): ArithmeticExpression = divide(this, second)

        /** `first % second` */
        fun modulo(first: IExpression, second: IExpression): ArithmeticExpression =
            ArithmeticExpression(ArithmeticOperation.MODULO, first, second)

        /** `first % second` */
        fun modulo(first: IExpression, second: Number): ArithmeticExpression =
            modulo(first, ConstantExpression.number(second))

        /** `this % second` */
        @JvmName("moduloBy")
        fun IExpression.modulo(second: IExpression): ArithmeticExpression = modulo(this, second)

        /** `this % second` */
        @JvmName("moduloBy")
        fun IExpression.modulo(second: Number): ArithmeticExpression = modulo(this, second)
    }
}
