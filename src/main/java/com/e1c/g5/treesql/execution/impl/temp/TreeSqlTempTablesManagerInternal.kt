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

    /** The transaction in which each temp table was created, by its DB name; `null` outside one. */
    private val creationTransactions = HashMap<String, String?>()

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
        if (scope.includedScopes.any { scopes[it]?.views?.containsKey(create.view.name) == true }) {
            throw TreeSqlExecutionException(true, IMessageList.messages.duplicate_temp_table_name_in_included_temp_table_scopes(create.view.name))
        }
        check(command.insert == null && command.index == null) { "A temp table is filled and indexed by its own statements" }
        val dbName = scope.getNewTempTableDbName(create.view.name)
        val conversions = DbmsSpecificConversionsProvider(connectionManager.databaseType)
        val identities = create.view.fields.filterIsInstance<IIdentityField>().flatMap { create.fieldsMapping.getValue(it.name).dbFields.flatMap { slot -> slot.values } }
        val columns = create.statement.fields.joinToString(", ") { field ->
            val type = (field as RegularFieldDescription).types.single()
            val q = type.qualifiers
            val mirror = DB_TYPE_MAP[PrimitiveTypeNature.valueOf(type.typeName.namePlain)]
            val decimal = mirror.nature == PrimitiveTypeNature.Decimal
            val sqlType = conversions.getDbColumnType(mirror, false, q.firstOrNull().takeIf { !decimal }, q.getOrNull(0).takeIf { decimal }, q.getOrNull(1), null, null)
            "${SqlIdentifier.name(field.name.namePlain)} ${if (field.name.namePlain in identities) identityType() else sqlType.name}"
        }
        val h2 = connectionManager.databaseType == DatabaseType.H2
        execute("CREATE ${if (h2) "LOCAL " else ""}TEMPORARY TABLE ${SqlIdentifier.name(dbName)} ($columns)${if (h2) " TRANSACTIONAL" else ""}")
        scope.registerTempTable(create.view, ViewMapping(dbName, create.fieldsMapping), create.statement)
        creationTransactions[dbName] = connectionManager.getTransactionId()
        return 0
    }

    /** The column type of an identity field in the dialect. */
    private fun identityType() =
        if (connectionManager.databaseType == DatabaseType.SQLITE) "INTEGER PRIMARY KEY AUTOINCREMENT" else "BIGINT GENERATED BY DEFAULT AS IDENTITY"

    override fun createTempTableIndex(scopeId: Int, createIndex: CreateIndexStatement) {
        val scope = getScope(scopeId)
        val name = createIndex.tempTableName.value
        val mapping = scope.mappings[name] ?: throw IllegalArgumentException("No temp table $name")
        if (scope.doesTempTableHasIndex(name)) throw TreeSqlExecutionException(true, IMessageList.messages.temp_table_already_has_index())
        if (connectionManager.isTransactionStarted() && !getTempTableStrategy(connectionManager.databaseType).createIndexInTransactionSupported &&
            !wasTableCreatedInCurrentTransaction(scopeId, name)
        ) throw TreeSqlExecutionException(true, IMessageList.messages.temp_table_index_creation_in_transaction_supported_only_for_tables_created_in_this_transaction())
        val columns = createIndex.fields.flatMap { mapping.getFieldMapping(it).dbFields.flatMap { slot -> slot.values } }
        execute("CREATE INDEX ${SqlIdentifier.name(mapping.tableName + "_i")} ON ${SqlIdentifier.name(mapping.tableName)} (${columns.joinToString(", ") { SqlIdentifier.name(it).toString() }})")
        scope.setTempTableIndexCreationCommand(name, createIndex)
    }

    override fun dropTempTable(scopeId: Int, tableName: LongName) {
        val scope = getScope(scopeId)
        val dbName = dbName(scope, tableName)
        execute("DROP TABLE ${SqlIdentifier.name(dbName)}")
        scope.unregisterTempTable(tableName)
        creationTransactions.remove(dbName)
    }

    override fun truncateTempTable(scopeId: Int, tableName: LongName) {
        val table = SqlIdentifier.name(dbName(getScope(scopeId), tableName))
        val method = getTempTableStrategy(connectionManager.databaseType).truncateMethod
        execute(if (method == TruncateMethod.TRUNCATE) "TRUNCATE TABLE $table" else "DELETE FROM $table")
    }

    private fun dbName(scope: TempTablesScope, tableName: LongName): String =
        (scope.mappings[tableName] ?: throw IllegalArgumentException("No temp table $tableName")).tableName

    private fun execute(text: String) =
        connectionManager.getConnection().use { trySqlConnection { it.execute(SqlOperator(text)) } }

    override fun wasTableCreatedInCurrentTransaction(scopeId: Int, tableName: LongName): Boolean =
        connectionManager.getTransactionId()?.let { it == creationTransactions[dbName(getScope(scopeId), tableName)] } ?: false

    override fun getScopeViews(id: Int): Map<LongName, ITempTableView> = getScope(id).views

    override fun getScopeMappings(id: Int): Map<LongName, ViewMapping> = getScope(id).mappings

    override fun isTempTableDbName(dbTableName: String): Boolean =
        scopes.values.any { dbTableName in it.mappingsByDbTableName }

    private fun getScope(id: Int): TempTablesScope =
        scopes[id] ?: throw TreeSqlExecutionException(true, IMessageList.messages.temp_tables_scope_is_closed())
}
