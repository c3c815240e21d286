package com.e1c.g5.treesql.ast.statements.supplementary

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A stored temp table field of one or more types (a composite type lists several).
 */
class RegularFieldDescription(name: ShortName, types: List<FieldTypeDescription>) :
    QueryNodeBase(), IFieldDescription {
    override var name: ShortName = name
        set(value) {
            checkNotSealed()
            field = value
        }

    /**
     * The types of the field.
     */
    val types: MutableList<FieldTypeDescription> = childList(types)

    /**
     * Each type is a child. A composite field has several, in the order given.
     */
    override val childNodes: List<IQueryNode>
        get() = types

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitRegularFieldDescription(this, param)

    /**
     * The types are copied deeply. The name is passed on as is.
     */
    override fun deepCopyRaw(keepPosition: Boolean): RegularFieldDescription =
        withPositionOf(RegularFieldDescription(name, copyChildren(types, keepPosition)), keepPosition)
}
