package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The type of one component of a packed value ([DbPackExpression], [DbExtractExpression]).
 */
class PackComponentDescription(type: TypeMirror, descriptor: TypeDescriptor?, nullable: Boolean) : QueryNodeBase() {
    /**
     * The type of the component.
     */
    val type: TypeMirror = type

    /**
     * The qualifiers of [type], if any.
     */
    val descriptor: TypeDescriptor? = descriptor

    /**
     * Whether the component may be NULL.
     */
    val nullable: Boolean = nullable

    /**
     * This node has no children. It is a node so that it can sit in the child lists of the pack
     * and extract nodes and be copied with them.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitPackComponentDescription(this, param)

    /**
     * The type and its descriptor, which may be null, are shared. The nullable flag is passed
     * explicitly.
     */
    override fun deepCopyRaw(keepPosition: Boolean): PackComponentDescription =
        withPositionOf(PackComponentDescription(type, descriptor, nullable), keepPosition)
}
