/*
 * For H2, any statement that is a DML statement with a FROM part goes to processUpdateDelete with
 * the flag true. Other statements are left untouched.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.statements.IDmlWithFromStatement
import com.e1c.g5.treesql.ast.statements.IStatement

class H2SpecificDomainPostprocessor(private val viewProvider: IViewProvider) : IDbmsSpecificDomainPostprocessor {
    override fun process(statement: IStatement) {
        if (statement is IDmlWithFromStatement)
            processUpdateDelete(viewProvider, true, statement)
    }
}
