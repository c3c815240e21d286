package com.e1c.g5.treesql.ast.expressions.dbms.pg

import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The PostgreSQL element `jsonbObject -> key`, read back as a value of [type].
 */
class DbGetJsonbObjectElementExpression(
    jsonbObject: IExpression,
    key: String,
    type: TypeMirror,
    descriptor: TypeDescriptor?,
    nullable: Boolean,
) : QueryNodeBase(), IExpression {
    /**
     * The JSONB object.
     */
    var jsonbObject: IExpression = adopt(jsonbObject)
        set(value) {
            // Set through replaceChild rather than plain assignment.
            field = replaceChild(field, value)
        }

    /**
     * The key of the element.
     */
    val key: String = key

    /**
     * The type the element is read as.
     */
    val type: TypeMirror = type

    /**
     * The qualifiers of [type], if any.
     */
    val descriptor: TypeDescriptor? = descriptor

    /**
     * Whether the element may be NULL.
     */
    val nullable: Boolean = nullable

    /**
     * key, type, descriptor and nullable are plain values; jsonbObject is the only child.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(jsonbObject)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitDbGetJsonbObjectElementExpression(this, param)

    /**
     * Only jsonbObject is copied; key, type, descriptor and nullable go to the copy unchanged, and
     * a null descriptor stays null.
     */
    override fun deepCopyRaw(keepPosition: Boolean): DbGetJsonbObjectElementExpression = withPositionOf(
        DbGetJsonbObjectElementExpression(copyChild(jsonbObject, keepPosition), key, type, descriptor, nullable),
        keepPosition,
    )
}
