/*
 * Represents a LIKE test with three child expressions and a separate, mutable patternFragments
 * slot that holds the pattern in split form once it has been worked out. The children go through
 * replaceChild like other nodes. The slot is a plain field guarded by checkNotSealed and is not
 * listed in childNodes.
 */
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `check [NOT] LIKE pattern ESCAPE escape`.
 */
class LikeExpression(
    check: IExpression,
    pattern: IExpression,
    escape: IExpression,
    not: Boolean = false,
    patternFragments: LikePatternSource? = null,
) : QueryNodeBase(), IExpression {
    /**
     * The string matched.
     */
    var check: IExpression = adopt(check)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The pattern.
     */
    var pattern: IExpression = adopt(pattern)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * The escape character.
     */
    var escape: IExpression = adopt(escape)
        set(value) {
            field = replaceChild(field, value)
        }

    /**
     * Whether this is the `NOT LIKE` form.
     */
    val not: Boolean = not

    /**
     * The pattern split into fragments, set by the processor; `null` until then.
     */
    var patternFragments: LikePatternSource? = patternFragments
        set(value) {
            // The check runs before the store, so if it throws, the old fragments stay in place.
            checkNotSealed()
            field = value
        }

    override val childNodes: List<IQueryNode>
        get() = listOf(check, pattern, escape)

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitLikeExpression(this, param)

    override fun deepCopyRaw(keepPosition: Boolean): LikeExpression {
        // A local copy is needed because a var with a custom setter cannot be smart-cast after the
        // is test below.
        val fragments = patternFragments
        return withPositionOf(
            LikeExpression(
                copyChild(check, keepPosition),
                copyChild(pattern, keepPosition),
                copyChild(escape, keepPosition),
                not,
                if (fragments is LikePatternSource.ExternalExpression) {
                    // An external expression is not a child node, so copyChild never reaches it;
                    // it is deep-copied here by hand.
                    LikePatternSource.ExternalExpression(fragments.expression.deepCopyRaw(keepPosition))
                } else {
                    // Inline, DerivativeParameter and null are reused as they are.
                    fragments
                },
            ),
            keepPosition,
        )
    }
}
