package com.e1c.g5.treesql.internal.lang.transformation.context.linking

import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext

/**
 * Binds the tables a statement names to views, and describes the temp tables statements create.
 */
interface ITableLinker {
    /**
     * The view of the temp table that [statement] (a SELECT ... INTO) creates.
     */
    fun getTempTableView(typeSystemContext: ITypeSystemContext, statement: SelectStatement): ITempTableView

    /**
     * The view of the temp table that [statement] creates; [withIndexes] tells whether the indexes the statement
     * declares are part of the view.
     */
    fun getTempTableView(
        typeSystemContext: ITypeSystemContext,
        statement: CreateTempTableStatement,
        withIndexes: Boolean
    ): ITempTableView
}
