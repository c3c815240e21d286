package com.e1c.g5.treesql.ast.statements.supplementary

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A parameter of a virtual table named in a FROM list: its value and, when given by name, its name.
 */
class VirtualTableParameter(name: ShortName?, value: IExpression) : QueryNodeBase() {
    /**
     * The name of the parameter; `null` for a parameter given by position.
     */
    var name: ShortName? = name
        set(value) {
            checkNotSealed()
            field = value
        }

    /**
     * The value of the parameter.
     */
    var value: IExpression = adopt(value)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * Only the value is a child. The name is a plain value, null for a positional parameter, and
     * is copied as is.
     */
    override val childNodes: List<IQueryNode>
        get() = listOf(value)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitVirtualTableParameter(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): VirtualTableParameter =
        withPositionOf(VirtualTableParameter(name, copyChild(value, keepPosition)), keepPosition)
}
