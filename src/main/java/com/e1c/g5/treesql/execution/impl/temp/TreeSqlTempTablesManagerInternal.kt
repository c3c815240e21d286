package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.execution.impl.TreeSqlConnectionManager
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer

/** Псевдоним целевой таблицы. */
val TARGET_ALIAS = ShortName.unqualified("T")

/** Имя временной таблицы по умолчанию. */
private const val TEMP_TABLE_DEFAULT_NAME = "TempTable"

/**
 * The temp tables of one connection, kept by scope. Scope ids are numbered from 0 per manager;
 * [connectionManager] is told when a scope opens and closes, so it keeps the DB connection (on
 * which the temp tables live) while any scope is open.
 */
class TreeSqlTempTablesManagerInternal(
    private val connectionManager: TreeSqlConnectionManager,
) : ITreeSqlTempTablesManagerInternal {
    /** The open scopes by id; a closed scope is removed. */
    private val scopes = HashMap<Int, TempTablesScope>()

    private var nextScopeId = 0

    override fun createScope(includedScopes: List<Int>): Int {
        val id = nextScopeId++
        scopes[id] = TempTablesScope(id, includedScopes)
        connectionManager.scopeCreated(id)
        return id
    }

    /**
     * Drops the scope's temp tables and forgets it; closing a closed scope does nothing.
     */
    override fun closeScope(id: Int) {
        val scope = scopes[id] ?: return
        if (scope.views.isNotEmpty()) {
            TODO("issue 6: drop the scope's temp tables in the DB")
        }
        scope.closed = true
        scopes.remove(id)
        connectionManager.scopeClosed(id)
    }

    override fun isScopeClosed(id: Int): Boolean = id !in scopes

    override fun createTempTable(
        scopeId: Int,
        command: TempTableCreationCommand,
        parameterContainer: ParameterMetaContainer
    ): Int = TODO("issue 6: create the temp table (and fill and index it) in the DB and register it in the scope")

    override fun createTempTableIndex(scopeId: Int, createIndex: CreateIndexStatement): Unit =
        TODO("issue 6: create the index of a temp table in the DB")

    override fun dropTempTable(scopeId: Int, tableName: LongName): Unit =
        TODO("issue 6: drop a temp table in the DB and unregister it")

    override fun truncateTempTable(scopeId: Int, tableName: LongName): Unit =
        TODO("issue 6: clear a temp table by the DBMS's truncate method")

    override fun wasTableCreatedInCurrentTransaction(scopeId: Int, tableName: LongName): Boolean =
        TODO("issue 6: track the temp tables created in the current transaction")

    override fun getScopeViews(id: Int): Map<LongName, ITempTableView> = getScope(id).views

    override fun getScopeMappings(id: Int): Map<LongName, ViewMapping> = getScope(id).mappings

    override fun isTempTableDbName(dbTableName: String): Boolean =
        scopes.values.any { dbTableName in it.mappingsByDbTableName }

    private fun getScope(id: Int): TempTablesScope =
        scopes[id] ?: throw IllegalStateException("Temp tables scope $id is closed")
}
