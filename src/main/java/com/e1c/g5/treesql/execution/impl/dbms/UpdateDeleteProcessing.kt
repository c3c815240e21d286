package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.statements.IDmlWithFromStatement

/**
 * Rewrites an UPDATE or DELETE with a FROM list into the form the DBMS accepts: the target
 * table joined to the FROM list by its key, the FROM list moved into a condition on the target.
 *
 * @param targetInFromList whether the target table is listed in the rewritten FROM list again
 * (H2) or only named as the target (PostgreSQL)
 */
internal fun processUpdateDelete(
    viewProvider: IViewProvider,
    targetInFromList: Boolean,
    statement: IDmlWithFromStatement
) {
    TODO("issue 6: rewrite UPDATE/DELETE ... FROM for H2 and PostgreSQL")
}
