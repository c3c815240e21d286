package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.execution.impl.ProcessedStatement
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer

/**
 * Manages temporary tables grouped into scopes. A scope is created from the ids of the scopes it
 * includes, and that id is then passed to the table operations.
 */
interface ITreeSqlTempTablesManagerInternal {
    fun createScope(includedScopes: List<Int>): Int
    fun closeScope(id: Int)
    fun isScopeClosed(id: Int): Boolean

    /**
     * Creates a temporary table from a create statement alone.
     *
     * @see TempTableCreationCommand
     *
     * @param scopeId a scope identifier (see [createScope] for details).
     */
    fun createTempTable(
        scopeId: Int,
        create: ProcessedStatement.CreateTempTable,
        parameterContainer: ParameterMetaContainer
    ): Int {
        // A creation command with both extra parts null holds only the create statement.
        return createTempTable(scopeId, TempTableCreationCommand(create, null, null), parameterContainer)
    }

    /**
     * Creates a temporary table.
     *
     * @param scopeId a scope identifier (see [createScope] for details).
     */
    fun createTempTable(
        scopeId: Int,
        command: TempTableCreationCommand,
        parameterContainer: ParameterMetaContainer
    ): Int

    fun createTempTableIndex(scopeId: Int, createIndex: CreateIndexStatement)
    fun dropTempTable(scopeId: Int, tableName: LongName)
    fun truncateTempTable(scopeId: Int, tableName: LongName)
    /**
     * Reports whether the table was created within the current transaction.
     */
    fun wasTableCreatedInCurrentTransaction(scopeId: Int, tableName: LongName): Boolean
    fun getScopeViews(id: Int): Map<LongName, ITempTableView>
    fun getScopeMappings(id: Int): Map<LongName, ViewMapping>
    /**
     * Tells whether a database table name belongs to a temporary table managed here.
     */
    fun isTempTableDbName(dbTableName: String): Boolean
}
