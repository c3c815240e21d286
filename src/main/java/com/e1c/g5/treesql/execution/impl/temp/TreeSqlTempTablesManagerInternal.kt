/*
 * Keeps the temp tables of one connection by scope, with each scope's tables held in a
 * TempTablesScope. Create, index and drop run their DDL on a borrowed connection before the
 * scope's registration changes. Inside a transaction those steps first snapshot the table's prior
 * state when the strategy asks for manual DDL rollback. A commit discards the snapshots, and a
 * rollback drops and recreates tables from them. Each table's creation transaction decides whether
 * it may still get an index inside a transaction.
 */
package com.e1c.g5.treesql.execution.impl.temp

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sql.SqlIdentifier
import com._1c.dmf.sql.SqlOperator
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.views.IIdentityField
import com.e1c.g5.treesql.execution.impl.IMessageList
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.treesql.ast.statements.supplementary.RegularFieldDescription
import com.e1c.g5.treesql.execution.impl.trySqlConnection
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5rt.datalayer.database.DbmsSpecificConversionsProvider
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.execution.impl.ITreeSqlConnectionObserver
import com.e1c.g5.treesql.execution.impl.TreeSqlConnectionManager
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer

/** Псевдоним целевой таблицы. */
val TARGET_ALIAS = ShortName.unqualified("T")

/** Имя временной таблицы по умолчанию. */
private const val TEMP_TABLE_DEFAULT_NAME = "TempTable"

/**
 * The temp tables of one connection, kept by scope. Scope ids are numbered from 0 per manager;
 * [connectionManager] is told when a scope opens and closes, so it keeps the DB connection (on
 * which the temp tables live) while any scope is open. Where the DB's DDL commits on its own
 * ([ITempTableStrategy.manualRollbackDdl]), a rolled-back transaction's temp table DDL is undone here.
 */
class TreeSqlTempTablesManagerInternal(
    private val connectionManager: TreeSqlConnectionManager,
) : ITreeSqlTempTablesManagerInternal, ITreeSqlConnectionObserver {
    /** The open scopes by id; a closed scope is removed. */
    private val scopes = HashMap<Int, TempTablesScope>()

    /**
     * Ids come from this counter by post-increment, so the first scope is 0, the next is 1, and an
     * id is never handed out again after its scope closes.
     */
    private var nextScopeId = 0

    /** The transaction in which each temp table was created, by its DB name; `null` outside one. */
    private val creationTransactions = HashMap<String, String?>()

    /** With manual DDL rollback: the state before the current transaction of each temp table its DDL touched, by scope id and name. */
    private val statesBeforeTransaction = LinkedHashMap<Pair<Int, LongName>, TempTableState>()

    private val strategy get() = getTempTableStrategy(connectionManager.databaseType)

    override fun createScope(includedScopes: List<Int>): Int {
        if (connectionManager.isClosed()) throw TreeSqlExecutionException(true, IMessageList.messages.temp_tables_scope_creation_in_closed_connection_not_supported())
        val id = nextScopeId++
        scopes[id] = TempTablesScope(id, includedScopes)
        connectionManager.scopeCreated(id)
        return id
    }

    /**
     * Drops the scope's temp tables and forgets it; closing a closed scope does nothing.
     */
    override fun closeScope(id: Int) {
        // The lookup comes before the transaction check, so closing an unknown or closed id
        // returns quietly even inside a transaction.
        val scope = scopes[id] ?: return
        if (connectionManager.isTransactionStarted()) throw TreeSqlExecutionException(true, IMessageList.messages.temp_tables_scope_close_in_transaction_not_supported())
        // The names are copied first because each drop removes its entry from the same map being
        // walked.
        scope.views.keys.toList().forEach { dropTempTable(id, it) }
        scope.closed = true
        scopes.remove(id)
        connectionManager.scopeClosed(id)
    }

    override fun isScopeClosed(id: Int): Boolean = id !in scopes

    override fun createTempTable(
        scopeId: Int,
        command: TempTableCreationCommand,
        parameterContainer: ParameterMetaContainer
    ): Int {
        val scope = getScope(scopeId)
        val create = command.create
        if (create.view.name in scope.views) {
            throw TreeSqlValidationException(create.statement.position, messages.temp_table_already_exists(create.view.name))
        }
        // An included scope that has since closed is absent from the map and so is passed over.
        if (scope.includedScopes.any { scopes[it]?.views?.containsKey(create.view.name) == true }) {
            throw TreeSqlExecutionException(true, IMessageList.messages.duplicate_temp_table_name_in_included_temp_table_scopes(create.view.name))
        }
        check(command.insert == null && command.index == null) { "A temp table is filled and indexed by its own statements" }
        // Remembered before any DDL; since getOrPut keeps the first entry, a table dropped and
        // created again in one transaction keeps its state from before the drop.
        remember(scope, create.view.name)
        // The scope appends its id and a generation to the translated name: in scope 3 the first
        // table of a name ends in _s3_g1, and a later one of that name gets _s3_g2, because used
        // names are never freed.
        val mapping = ViewMapping(scope.getNewTempTableDbName(create.view.name), create.fieldsMapping)
        createDbTable(create.view, mapping, create.statement)
        scope.registerTempTable(create.view, mapping, create.statement)
        // Stores null when no transaction is open, and wasTableCreatedInCurrentTransaction never
        // matches null.
        creationTransactions[mapping.tableName] = connectionManager.getTransactionId()
        return 0
    }

    /** Creates the DB table of [mapping] with the columns of [statement]. */
    private fun createDbTable(view: ITempTableView, mapping: ViewMapping, statement: CreateTempTableStatement) {
        val conversions = DbmsSpecificConversionsProvider(connectionManager.databaseType)
        val identities = view.fields.filterIsInstance<IIdentityField>().flatMap { mapping.getFieldMapping(it.name).dbFields.flatMap { slot -> slot.values } }
        // An identity column gets identityType in place of the type derived from the field's type.
        val columns = statement.fields.joinToString(", ") { field ->
            val type = (field as RegularFieldDescription).types.single()
            val q = type.qualifiers
            val mirror = DB_TYPE_MAP[PrimitiveTypeNature.valueOf(type.typeName.namePlain)]
            val decimal = mirror.nature == PrimitiveTypeNature.Decimal
            // Qualifiers are placed by nature: with qualifiers 10 and 2, a Decimal passes null,
            // 10, 2 as the third to fifth arguments, and any other nature passes 10, null, 2.
            val sqlType = conversions.getDbColumnType(mirror, false, q.firstOrNull().takeIf { !decimal }, q.getOrNull(0).takeIf { decimal }, q.getOrNull(1), null, null)
            "${SqlIdentifier.name(field.name.namePlain)} ${if (field.name.namePlain in identities) identityType() else sqlType.name}"
        }
        // Only for H2 does the statement read CREATE LOCAL TEMPORARY TABLE and end with
        // TRANSACTIONAL; other databases get plain CREATE TEMPORARY TABLE.
        val h2 = connectionManager.databaseType == DatabaseType.H2
        execute("CREATE ${if (h2) "LOCAL " else ""}TEMPORARY TABLE ${SqlIdentifier.name(mapping.tableName)} ($columns)${if (h2) " TRANSACTIONAL" else ""}")
    }

    /** Creates the DB table and index of [state]. */
    private fun createDbTable(state: TempTableState.Exists) {
        createDbTable(state.view, state.mapping, state.createTableStatement)
        state.createIndexStatement?.let { createDbIndex(state.mapping, it) }
    }

    private fun createDbIndex(mapping: ViewMapping, createIndex: CreateIndexStatement) {
        // The index is named after the table's DB name plus _i, matching the rule of at most one
        // index per table, and covers every DB column of the listed fields.
        val columns = createIndex.fields.flatMap { mapping.getFieldMapping(it).dbFields.flatMap { slot -> slot.values } }
        execute("CREATE INDEX ${SqlIdentifier.name(mapping.tableName + "_i")} ON ${SqlIdentifier.name(mapping.tableName)} (${columns.joinToString(", ") { SqlIdentifier.name(it).toString() }})")
    }

    /**
     * Snapshot of the table as the scope holds it now: Exists with view, mapping, creation
     * statement and optional index statement, or NotExists when the name is not registered.
     */
    private fun state(scope: TempTablesScope, name: LongName): TempTableState = scope.views[name]?.let {
        TempTableState.Exists(it, scope.mappings.getValue(name), scope.creationStatements.getValue(name), scope.indexCreationStatements[name])
    } ?: TempTableState.NotExists

    /** Keeps the state of the table before the transaction when its DDL is to be undone by hand on rollback. */
    private fun remember(scope: TempTablesScope, name: LongName) {
        // Nothing is kept outside a transaction or when the strategy does not ask for manual DDL
        // rollback.
        if (connectionManager.isTransactionStarted() && strategy.manualRollbackDdl) statesBeforeTransaction.getOrPut(scope.id to name) { state(scope, name) }
    }

    /** Brings the temp tables of the open scopes that the transaction's DDL touched back to their state before it. */
    override fun afterRollbackTransaction() {
        // For example, a table created in the transaction was remembered as NotExists and is only
        // dropped, while a table that existed before and was dropped in it is created again with
        // its index.
        statesBeforeTransaction.forEach { (key, before) ->
            val scope = scopes[key.first] ?: return@forEach
            // Whatever the transaction left under that name is dropped first, so registerTempTable
            // below does not fail on a name already present.
            if (key.second in scope.views) dropTempTable(scope.id, key.second)
            if (before !is TempTableState.Exists) return@forEach
            createDbTable(before)
            scope.registerTempTable(before.view, before.mapping, before.createTableStatement)
            before.createIndexStatement?.let { scope.setTempTableIndexCreationCommand(before.view.name, it) }
            creationTransactions[before.mapping.tableName] = null
        }
        statesBeforeTransaction.clear()
    }

    override fun afterCommitTransaction() = statesBeforeTransaction.clear()

    /** The column type of an identity field in the dialect. */
    private fun identityType() =
        if (connectionManager.databaseType == DatabaseType.SQLITE) "INTEGER PRIMARY KEY AUTOINCREMENT" else "BIGINT GENERATED BY DEFAULT AS IDENTITY"

    override fun createTempTableIndex(scopeId: Int, createIndex: CreateIndexStatement) {
        val scope = getScope(scopeId)
        val name = createIndex.tempTableName.value
        val mapping = scope.mappings[name] ?: throw IllegalArgumentException("No temp table $name")
        if (scope.doesTempTableHasIndex(name)) throw TreeSqlExecutionException(true, IMessageList.messages.temp_table_already_has_index())
        // Inside a transaction the index is refused unless the strategy allows it or the table was
        // created in this same transaction.
        if (connectionManager.isTransactionStarted() && !getTempTableStrategy(connectionManager.databaseType).createIndexInTransactionSupported &&
            !wasTableCreatedInCurrentTransaction(scopeId, name)
        ) throw TreeSqlExecutionException(true, IMessageList.messages.temp_table_index_creation_in_transaction_supported_only_for_tables_created_in_this_transaction())
        // Captured before the index exists, so a rollback restores the table without it.
        remember(scope, name)
        createDbIndex(mapping, createIndex)
        scope.setTempTableIndexCreationCommand(name, createIndex)
    }

    override fun dropTempTable(scopeId: Int, tableName: LongName) {
        val scope = getScope(scopeId)
        // The DB name is read before the drop, because unregistering removes the mapping that
        // holds it.
        val dbName = dbName(scope, tableName)
        remember(scope, tableName)
        execute("DROP TABLE ${SqlIdentifier.name(dbName)}")
        scope.unregisterTempTable(tableName)
        creationTransactions.remove(dbName)
    }

    override fun truncateTempTable(scopeId: Int, tableName: LongName) {
        val scope = getScope(scopeId)
        val table = SqlIdentifier.name(dbName(scope, tableName))
        // Truncation is never remembered for rollback, and it leaves the registration and creation
        // transaction as they are.
        when (strategy.truncateMethod) {
            TruncateMethod.TRUNCATE -> execute("TRUNCATE TABLE $table")
            TruncateMethod.DELETE -> execute("DELETE FROM $table")
            // RECREATE drops the DB table and rebuilds it, with its index, from the statements
            // still registered in the scope.
            TruncateMethod.RECREATE -> execute("DROP TABLE $table").also { createDbTable(state(scope, tableName) as TempTableState.Exists) }
        }
    }

    private fun dbName(scope: TempTablesScope, tableName: LongName): String =
        (scope.mappings[tableName] ?: throw IllegalArgumentException("No temp table $tableName")).tableName

    /**
     * Each statement borrows the connection from the connection manager and calls close on it
     * through use.
     */
    private fun execute(text: String) =
        connectionManager.getConnection().use { trySqlConnection { it.execute(SqlOperator(text)) } }

    /**
     * False outside a transaction; for example, a table created in transaction A gives true while
     * A is current and false in a later transaction B.
     */
    override fun wasTableCreatedInCurrentTransaction(scopeId: Int, tableName: LongName): Boolean =
        connectionManager.getTransactionId()?.let { it == creationTransactions[dbName(getScope(scopeId), tableName)] } ?: false

    override fun getScopeViews(id: Int): Map<LongName, ITempTableView> = getScope(id).views

    override fun getScopeMappings(id: Int): Map<LongName, ViewMapping> = getScope(id).mappings

    /**
     * Only open scopes are searched, so a closed scope's DB names no longer count.
     */
    override fun isTempTableDbName(dbTableName: String): Boolean =
        scopes.values.any { dbTableName in it.mappingsByDbTableName }

    private fun getScope(id: Int): TempTablesScope =
        scopes[id] ?: throw TreeSqlExecutionException(true, IMessageList.messages.temp_tables_scope_is_closed())
}
