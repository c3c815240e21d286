package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.lang.execution.ColumnMapping

/**
 * Creates the slicers that split domain expressions into expressions over DB columns.
 */
interface IExpressionSlicerFactory : IExpressionSlicingFacade {
    /** How the result columns of the last sliced query are read from its DB columns. */
    val columnMappings: List<ColumnMapping>

    /** Returns [statement] (bound and typed) over DB columns; the statement may be changed or replaced. */
    fun slice(statement: IStatement): IStatement
}
