/*
 * Decides, separately for domain and sliced execution, whether a statement must run through the
 * DMF source. Each check walks statement.nodeSequence() and stops at the first node its predicate
 * flags. Subclasses widen a predicate by overriding it and OR-ing with super. The base predicates
 * ignore dbmsVersion, which may be null.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.sqlframework.IDbmsVersion
import com.e1c.g5.datalayer.views.IExternalView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbExtractExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbPackExpression
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.NamedFromListItem

abstract class DbmsSpecificPostprocessorProviderBase : IDbmsSpecificPostprocessorProvider {
    /**
     * Because any short-circuits, the answer is true as soon as one node is flagged. A statement
     * with no flagged nodes gives false.
     */
    override fun needExecuteThroughDmfSourceDomain(
        viewProvider: IViewProvider,
        statement: IStatement,
        dbmsVersion: IDbmsVersion?
    ): Boolean =
        statement.nodeSequence().any { isUnsupportedDomainNode(viewProvider, it, dbmsVersion) }

    /**
     * A from-list item is flagged only when its name resolves to an IExternalView. If getView
     * gives null or any other kind of view, the `is` check yields false.
     */
    open fun isUnsupportedDomainNode(
        viewProvider: IViewProvider,
        node: IQueryNode,
        dbmsVersion: IDbmsVersion?
    ): Boolean =
        false || node is NamedFromListItem && viewProvider.getView(node.name) is IExternalView

    override fun needExecuteThroughDmfSourceSliced(
        viewProvider: IViewProvider,
        statement: IStatement,
        dbmsVersion: IDbmsVersion?
    ): Boolean =
        statement.nodeSequence().any { isUnsupportedSlicedNode(viewProvider, it, dbmsVersion) }

    /**
     * Only the synthetic pack and extract expressions are flagged here, whatever the DBMS version.
     */
    open fun isUnsupportedSlicedNode(viewProvider: IViewProvider, node: IQueryNode, dbmsVersion: IDbmsVersion?) =
        false
                || node is DbPackExpression
                || node is DbExtractExpression
}
