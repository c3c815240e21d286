package com.e1c.g5.treesql.ast.statements.supplementary

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The type of a temp table field as written: a type name and its qualifiers (length, precision, scale).
 */
class FieldTypeDescription(typeName: LongName, qualifiers: List<Int> = emptyList()) : QueryNodeBase() {
    /**
     * The name of the type.
     */
    var typeName: LongName = typeName
        set(value) {
            checkNotSealed()
            field = value
        }

    /**
     * The qualifiers of the type, in order; empty when there are none.
     */
    val qualifiers: MutableList<Int> = qualifiers.toMutableList()

    /**
     * The type name and qualifiers are plain values, so the node has no children and visitors see
     * neither.
     */
    override val childNodes: List<IQueryNode>
        get() = emptyList()

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitFieldTypeDescription(this, param)

    /**
     * The constructor copies qualifiers with toMutableList, so the copy does not share the list.
     */
    override fun deepCopyRaw(keepPosition: Boolean): FieldTypeDescription =
        withPositionOf(FieldTypeDescription(typeName, qualifiers), keepPosition)
}
