package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `CASE [check] WHEN ... THEN ... [ELSE ...] END`: without [check] each alternative's predicate is a condition; with
 * it, each predicate is a value compared with [check].
 */
class CaseExpression(
    check: IExpression?,
    alternatives: List<Alternative>,
    elseValue: IExpression? = null,
) : QueryNodeBase(), IExpression {
    /**
     * The value compared with the predicates, or `null` for a searched CASE.
     */
    var check: IExpression? = adopt(check)
        set(value) {
            // Setting null turns this into a searched CASE; the old check is detached.
            field = replaceChild(field, value)
        }

    /**
     * The WHEN ... THEN ... branches, in order.
     */
    val alternatives: MutableList<Alternative> = childList(alternatives)

    /**
     * The ELSE value, or `null` when there is none.
     */
    var elseValue: IExpression? = adopt(elseValue)
        set(value) {
            // Setting null removes the ELSE branch; the old value is detached.
            field = replaceChild(field, value)
        }

    override val childNodes: List<IQueryNode>
        get() = buildList {
            // Text order: check, the alternatives, then ELSE. The nullable parts are left out, so
            // the list has no nulls and its size varies. For example, a searched CASE with two
            // branches and no ELSE has two children.
            check?.let { add(it) }
            addAll(alternatives)
            elseValue?.let { add(it) }
        }

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitCaseExpression(this, param)

    /**
     * Each alternative is copied as a whole node, together with its predicate and value.
     */
    override fun deepCopyRaw(keepPosition: Boolean): CaseExpression = withPositionOf(
        CaseExpression(
            copyChild(check, keepPosition),
            copyChildren(alternatives, keepPosition),
            copyChild(elseValue, keepPosition),
        ),
        keepPosition,
    )

    /**
     * One `WHEN predicate THEN value` branch.
     */
    class Alternative(predicate: IExpression, value: IExpression) : QueryNodeBase() {
        /**
         * The condition (or, with a CASE check, the value compared with it).
         */
        var predicate: IExpression = adopt(predicate)
            set(value) {
                field = replaceChild(field, value)
            }

        /**
         * The result of the branch.
         */
        var value: IExpression = adopt(value)
            set(value) {
                field = replaceChild(field, value)
            }

        override val childNodes: List<IQueryNode>
            get() = listOf(predicate, value)

        // Alternatives are nodes of their own, so visitors meet them between the CASE and its
        // expressions.
        override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitAlternative(this, param)

        override fun deepCopyRaw(keepPosition: Boolean): Alternative = withPositionOf(
            Alternative(copyChild(predicate, keepPosition), copyChild(value, keepPosition)),
            keepPosition,
        )
    }
}
