package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A query: one or more union parts, then ORDER BY, INDEX BY, OFFSET and FETCH.
 */
class SelectStatement(
    unionParts: List<UnionPart>,
    unionTypes: List<UnionType?> = List(unionParts.size) { null },
    orderBy: List<ExpressionWithDirection> = emptyList(),
    indexBy: List<IExpression> = emptyList(),
    offset: IExpression? = null,
    fetch: IExpression? = null,
    external: Int? = null,
) : QueryNodeBase(), IStatement {
    /**
     * The union parts, at least one.
     */
    val unionParts: MutableList<UnionPart> = childList(unionParts)

    /**
     * How each union part is joined to the parts before it, one entry per part; the entry of the first part is
     * `null`.
     */
    val unionTypes: MutableList<UnionType?> = unionTypes.toMutableList()

    /**
     * The ORDER BY items; empty without ordering.
     */
    val orderBy: MutableList<ExpressionWithDirection> = childList(orderBy)

    /**
     * The INDEX BY columns of a temp table filled by the query; empty without them.
     */
    val indexBy: MutableList<IExpression> = childList(indexBy)

    /**
     * The OFFSET count, if any.
     */
    var offset: IExpression? = adopt(offset)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The FETCH count, if any.
     */
    var fetch: IExpression? = adopt(fetch)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The id of the external connection the whole query is sent to, or `null` when the query is not external.
     */
    var external: Int? = external
        set(value) {
            // external is a plain value, not a child. Visitors walking childNodes never see it,
            // and deepCopyRaw carries it over unchanged.
            checkNotSealed()
            field = value
        }

    /**
     * Whether the query fills a temp table (SELECT ... INTO).
     */
    val isTempTableCreation: Boolean
        get() = unionParts.firstOrNull()?.externalName != null

    // The order is union parts, ORDER BY, INDEX BY, then OFFSET and FETCH. A missing OFFSET or
    // FETCH is skipped rather than added as null, so the index of FETCH here depends on whether
    // OFFSET is set.
    override val childNodes: List<IQueryNode>
        get() = buildList {
            addAll(unionParts)
            addAll(orderBy)
            addAll(indexBy)
            offset?.let { add(it) }
            fetch?.let { add(it) }
        }

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitSelectStatement(this, param)

    // unionTypes and external are passed on as is. The constructor copies unionTypes with
    // toMutableList, so the copy gets its own list.
    override fun deepCopyRaw(keepPosition: Boolean): SelectStatement = withPositionOf(
        SelectStatement(
            copyChildren(unionParts, keepPosition),
            unionTypes,
            copyChildren(orderBy, keepPosition),
            copyChildren(indexBy, keepPosition),
            copyChild(offset, keepPosition),
            copyChild(fetch, keepPosition),
            external,
        ),
        keepPosition,
    )
}
