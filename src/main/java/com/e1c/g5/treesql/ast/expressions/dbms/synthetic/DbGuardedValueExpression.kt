package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The [value] of type [valueType], given only when [condition] holds; otherwise the statement fails with [message].
 */
class DbGuardedValueExpression(
    condition: IExpression,
    message: String,
    value: IExpression,
    valueType: TypeMirror,
    valueTypeDescriptor: TypeDescriptor?,
) : QueryNodeBase(), IExpression {
    /**
     * The condition that must hold.
     */
    var condition: IExpression = adopt(condition)
        set(value) {
            // Both child properties change only through replaceChild, as the initializer goes
            // through adopt, never by plain assignment.
            field = replaceChild(field, value)
        }

    /**
     * The message of the failure.
     */
    val message: String = message

    /**
     * The value given.
     */
    var value: IExpression = adopt(value)
        set(value) {
            // This matches the condition setter, so a replaced value is handled as a child in the
            // same way.
            field = replaceChild(field, value)
        }

    /**
     * The type of the value.
     */
    val valueType: TypeMirror = valueType

    /**
     * The qualifiers of [valueType], if any.
     */
    val valueTypeDescriptor: TypeDescriptor? = valueTypeDescriptor

    /**
     * The condition comes first, then the value. The message, the type and its descriptor are not
     * nodes and are not listed.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(condition, value)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitDbGuardedValueExpression(this, param)

    /**
     * Both subtrees are copied. The message, the type and the descriptor, which may be null, are
     * the same objects in the copy.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DbGuardedValueExpression = withPositionOf(
        DbGuardedValueExpression(
            copyChild(condition, keepPosition),
            message,
            copyChild(value, keepPosition),
            valueType,
            valueTypeDescriptor,
        ),
        keepPosition,
    )
}
