package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IDmlWithFromStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UpdateStatement

/**
 * Rewrites an UPDATE or DELETE with a FROM list into the form the DBMS accepts: the FROM list and the WHERE condition
 * move into `WHERE EXISTS (SELECT 1 FROM ... WHERE ...)`, correlated with the target.
 *
 * An UPDATE whose SET values read the FROM list cannot be put so: it stays as it is where the DBMS takes
 * UPDATE ... FROM (PostgreSQL), and is refused where the target would have to be listed in the FROM list again (H2).
 *
 * @param targetInFromList whether the target table is listed in the rewritten FROM list again
 * (H2) or only named as the target (PostgreSQL)
 */
internal fun processUpdateDelete(
    viewProvider: IViewProvider,
    targetInFromList: Boolean,
    statement: IDmlWithFromStatement
) {
    // With no FROM list, the statement is already in a form the DBMS takes.
    if (statement.fromList.isEmpty()) return
    // Only fields qualified by an alias other than the target's count as reading the FROM list;
    // unqualified fields do not.
    val readsFromList = statement is UpdateStatement && statement.set.any { item ->
        item.nodeSequence().any { it is FieldExpression && it.tableAlias.let { alias -> alias != null && alias != statement.target.alias } }
    }
    if (readsFromList) {
        // The target is not listed again, so UPDATE ... FROM is left unchanged.
        if (!targetInFromList) return
        throw UnsupportedOperationException("UPDATE of ${statement.target.name} takes SET values from its FROM list")
    }
    // The list is copied before it is cleared, because the copy moves into the subquery.
    val fromList = statement.fromList.toList().also { statement.fromList.clear() }
    // A null WHERE gives an EXISTS subquery with no condition.
    val where = statement.where.also { statement.where = null }
    val one = ExpressionSelectListItem(ConstantExpression.number(1), ShortName.unqualified("one"))
    statement.where = ExistsExpression(SelectExpressionFragment(SelectStatement(listOf(UnionPart(listOf(one), fromList, where)))))
}
