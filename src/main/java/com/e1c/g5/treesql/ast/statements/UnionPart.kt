package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * One SELECT of a query (the query is a union of one or more of them): select list, INTO, FROM, WHERE, GROUP BY,
 * HAVING and FOR UPDATE.
 */
class UnionPart(
    selectList: List<ISelectListItem>,
    fromList: List<IFromListItem> = emptyList(),
    where: IExpression? = null,
    groupBy: List<IExpression> = emptyList(),
    having: IExpression? = null,
    distinct: Boolean = false,
    top: IExpression? = null,
    externalName: LongName? = null,
    forUpdate: List<LongName> = emptyList(),
) : QueryNodeBase() {
    /**
     * The select list.
     */
    val selectList: MutableList<ISelectListItem> = childList(selectList)

    /**
     * The FROM list; empty for a select without tables.
     */
    val fromList: MutableList<IFromListItem> = childList(fromList)

    /**
     * The WHERE condition, if any.
     */
    var where: IExpression? = adopt(where)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The GROUP BY expressions; empty without grouping.
     */
    val groupBy: MutableList<IExpression> = childList(groupBy)

    /**
     * The HAVING condition, if any.
     */
    var having: IExpression? = adopt(having)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * Whether duplicates are removed (SELECT DISTINCT).
     */
    var distinct: Boolean = distinct
        set(value) {
            checkNotSealed()
            field = value
        }

    /**
     * The TOP count, if any.
     */
    var top: IExpression? = adopt(top)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The temp table the rows are put into (SELECT ... INTO), if any.
     */
    var externalName: LongName? = externalName
        set(value) {
            // Setting this on the first part makes the owning SelectStatement report
            // isTempTableCreation, since that property reads only the first part.
            checkNotSealed()
            field = value
        }

    /**
     * The views named in FOR UPDATE; empty without it.
     */
    val forUpdate: MutableList<LongName> = forUpdate.toMutableList()

    /**
     * This order differs from the SQL text: top comes last here, though TOP is written before the
     * select list. distinct, externalName and forUpdate are plain values and never appear.
     */
    override val childNodes: List<IQueryNode>
        get() = buildList {
            addAll(selectList)
            addAll(fromList)
            where?.let { add(it) }
            addAll(groupBy)
            having?.let { add(it) }
            top?.let { add(it) }
        }

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitUnionPart(this, param)

    /**
     * externalName, distinct and forUpdate are passed on as is. The constructor copies forUpdate
     * with toMutableList, so the copy has its own list.
     */
    override fun deepCopyRaw(keepPosition: Boolean): UnionPart = withPositionOf(
        UnionPart(
            copyChildren(selectList, keepPosition),
            copyChildren(fromList, keepPosition),
            copyChild(where, keepPosition),
            copyChildren(groupBy, keepPosition),
            copyChild(having, keepPosition),
            distinct,
            copyChild(top, keepPosition),
            externalName,
            forUpdate,
        ),
        keepPosition,
    )
}
