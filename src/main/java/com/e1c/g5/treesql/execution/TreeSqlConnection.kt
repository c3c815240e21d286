/*
 * Builds one query connection from a private Parts holder and then exposes what Parts built
 * through Kotlin interface delegation. Parts creates every collaborator once, in dependency order.
 * The class's members for AST and text execution, utilities, transactions, temp tables and
 * observation go straight to objects held there. The secondary constructor wraps the caller's
 * access control and hands all settings to Parts. The remaining members forward closing, state,
 * interruption and bulk access to the connection manager and the bulk executor provider. The temp
 * table helpers turn names and field lists into DDL statement nodes and run them through one
 * inherited execution path.
 */
package com.e1c.g5.treesql.execution

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sqlframework.ISqlConnection
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.mapping.g5specific.G5DbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.G5TypesMapping
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5ValueDbConverterProvider
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.g5.G5TypeMirrorRegistry
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.statements.supplementary.ExpressionFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.FieldTypeDescription
import com.e1c.g5.treesql.ast.statements.supplementary.RegularFieldDescription
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5rt.types.base.PrimitiveG5Type
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ITempTableDdlStatement
import com.e1c.g5.treesql.ast.statements.TruncateStatement
import com.e1c.g5.treesql.execution.bulk.IBulkExecutor
import com.e1c.g5.treesql.execution.bulk.impl.BulkExecutorProvider
import com.e1c.g5.treesql.execution.cache.TreeSqlCache
import com.e1c.g5.treesql.execution.impl.DbBinding
import com.e1c.g5.treesql.execution.impl.INamesBinding
import com.e1c.g5.treesql.execution.impl.ITreeSqlConnectionObservable
import com.e1c.g5.treesql.execution.impl.TreeSqlAstExecutorBoilerplate
import com.e1c.g5.treesql.execution.impl.TreeSqlAstExecutorCore
import com.e1c.g5.treesql.execution.impl.TreeSqlConnectionManager
import com.e1c.g5.treesql.execution.impl.TreeSqlConnectionObservable
import com.e1c.g5.treesql.execution.impl.TreeSqlExecutorUtils
import com.e1c.g5.treesql.execution.impl.TreeSqlProcessorProvider
import com.e1c.g5.treesql.execution.impl.TreeSqlTextExecutor
import com.e1c.g5.treesql.execution.impl.g5specific.G5RowReaderFactory
import com.e1c.g5.treesql.execution.impl.temp.TreeSqlConnectionTempTablesManager
import com.e1c.g5.treesql.execution.impl.temp.TreeSqlTempTablesManagerInternal
import com.e1c.g5.treesql.internal.lang.functions.FunctionRegistry
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ExpressionSlicerFactory
import com.e1c.g5.treesql.lang.execution.AllAccess
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.parser.TreeSqlParserFactory
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.datalayer.database.DbmsSpecificConversionsProvider
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo
import com.e1c.g5rt.utils.common.LangAlias
import java.text.Collator
import org.threeten.bp.DayOfWeek

/**
 * The connection a caller creates: it joins the connection manager, the AST and text executors,
 * the utilities, the temp tables managers and the bulk executors over one database connection.
 *
 * @param connectionProvider opens the database connection when the first statement needs one
 * @param databaseType the kind of the database, choosing its dialect and postprocessors
 * @param viewProvider the views (the schema) that queries name
 * @param viewMappingProvider the DB tables and columns of those views
 * @param externalConnectionsManager the external (custom and NoSQL) connections
 * @param accessControl the caller's access control; value-based sources pass by it
 * @param connectionInfo identifies the database, so that connections to one file database share its lock
 */
class TreeSqlConnection private constructor(
    private val parts: Parts,
) : ITreeSqlConnection,
    ITreeSqlAstExecutor by parts.astExecutor,
    ITreeSqlTextExecutor by parts.textExecutor,
    ITreeSqlExecutorUtils by parts.utils,
    ITreeSqlConnectionTransactionManager by parts.connectionManager,
    ITreeSqlConnectionTempTablesManager by parts.tempTablesManager,
    ITreeSqlConnectionObservable by parts.observable {

    /**
     * Callers use this constructor; the primary one is private, so every instance gets its Parts
     * from here. The access control is wrapped in AccessControlWithValueBasedSourceSupport before
     * Parts sees it, so every processor, executor and utility built there receives the wrapped
     * one, never the raw argument. When arguments are omitted, the defaults are an external
     * connections manager over an empty list, AllAccess, a connection info object that overrides
     * nothing, no database lock for file databases, and the English language alias.
     */
    constructor(
        connectionProvider: () -> ISqlConnection,
        databaseType: DatabaseType,
        viewProvider: IViewProvider,
        viewMappingProvider: IViewMappingProvider,
        externalConnectionsManager: IExternalConnectionsManager = ExternalConnectionsManager(emptyList()),
        accessControl: IAccessControl = AllAccess,
        connectionInfo: IDatabaseConnectionInfo = object : IDatabaseConnectionInfo {},
        useDatabaseLockForFileDb: Boolean = false,
        langAlias: LangAlias = LangAlias.EN,
    ) : this(
        Parts(
            connectionProvider, databaseType, viewProvider, viewMappingProvider, externalConnectionsManager,
            AccessControlWithValueBasedSourceSupport(accessControl), connectionInfo, useDatabaseLockForFileDb,
            langAlias
        )
    )

    /**
     * Closing and the closed state both go to the connection manager, which owns the database
     * connection; no other part is closed here.
     */
    override fun close() = parts.connectionManager.close()

    override val isClosed: Boolean
        get() = parts.connectionManager.isClosed()

    /**
     * The provider is asked again on every read of this property, each time with the connection's
     * own view provider and view mapping provider; the overload below passes a temp tables scope
     * instead.
     */
    override val bulkExecutor: IBulkExecutor
        get() = parts.bulkExecutorProvider.getExecutor(parts.viewProvider, parts.viewMappingProvider)

    override fun getBulkExecutor(tempTablesScope: ITreeSqlTempTablesScope): IBulkExecutor =
        parts.bulkExecutorProvider.getExecutor(tempTablesScope)

    override fun substituteRollbackOnlyErrorReason(exception: Exception) =
        parts.connectionManager.substituteRollbackOnlyErrorReason(exception)

    /**
     * The connection manager itself serves as the interrupter, so an interruption acts on the same
     * object that runs statements and owns the connection.
     */
    override val interrupter: ITreeSqlInterrupter
        get() = parts.connectionManager

    /**
     * A TempTableExpressionFieldData becomes an expression field with a deep copy of its
     * expression, so the statement shares no AST nodes with the caller's field. Any other field
     * becomes a regular field that lists only the PrimitiveG5Type types of its domain, each under
     * its unqualified type name, with size arguments taken from that type's descriptor. Example: a
     * string limited to 10 gives [10], an unlimited string gives [], a decimal of length 15 with
     * fractional part 2 gives [15, 2], and every other descriptor gives []. Non-primitive types in
     * the domain are dropped.
     */
    override fun createTempTable(tempTablesScope: ITreeSqlTempTablesScope, tableName: LongName, fields: List<FieldData>) =
        executeTempTableDdl(tempTablesScope, CreateTempTableStatement(DataNode(tableName), fields.map { field ->
            if (field is TempTableExpressionFieldData) ExpressionFieldDescription(field.name, field.expression.deepCopy())
            else RegularFieldDescription(field.name, field.typeDomain.types.filterIsInstance<PrimitiveG5Type>().map { type ->
                FieldTypeDescription(LongName.unqualified(type.name), when (val d = field.typeDomain.descriptors[type]) {
                    is StringTypeDescriptor -> listOfNotNull((d.length as? Length.Limited)?.value)
                    is DecimalTypeDescriptor -> listOf(d.length, d.fractionalPartLength)
                    else -> emptyList()
                })
            })
        }))

    override fun createTempTableIndex(
        tempTablesScope: ITreeSqlTempTablesScope,
        indexName: LongName,
        tableName: LongName,
        fields: List<ShortName>
    ) = executeTempTableDdl(tempTablesScope, CreateIndexStatement(DataNode(tableName), fields))

    /**
     * Drop and truncate wrap the table name in a DataNode, as creation does, and then take the
     * same execution path.
     */
    override fun dropTempTable(tempTablesScope: ITreeSqlTempTablesScope, tableName: LongName) =
        executeTempTableDdl(tempTablesScope, DropStatement(DataNode(tableName)))

    override fun truncateTempTable(tempTablesScope: ITreeSqlTempTablesScope, tableName: LongName) =
        executeTempTableDdl(tempTablesScope, TruncateStatement(DataNode(tableName)))

    /**
     * All four temp table helpers end here. Each calls the inherited four-argument overload with
     * null as its second argument and a new, empty ParameterContainer.
     */
    private fun executeTempTableDdl(tempTablesScope: ITreeSqlTempTablesScope, statement: ITempTableDdlStatement) =
        executeTempTableDdl(tempTablesScope, null, statement, ParameterContainer())

    /**
     * The joined parts of one connection, created in dependency order.
     */
    private class Parts(
        connectionProvider: () -> ISqlConnection,
        databaseType: DatabaseType,
        val viewProvider: IViewProvider,
        val viewMappingProvider: IViewMappingProvider,
        externalConnectionsManager: IExternalConnectionsManager,
        accessControl: IAccessControl,
        connectionInfo: IDatabaseConnectionInfo,
        useDatabaseLockForFileDb: Boolean,
        langAlias: LangAlias,
    ) {
        // The observable is created first because the connection manager receives it and the
        // internal temp tables manager subscribes to it further down. The connection also
        // delegates ITreeSqlConnectionObservable to this same instance.
        val observable = TreeSqlConnectionObservable()
        // There is one connection manager per connection. The executor core, the text executor,
        // the internal temp tables manager and the bulk executor provider all receive this same
        // instance, so they share its connection and state.
        val connectionManager = TreeSqlConnectionManager(
            connectionProvider, connectionInfo, useDatabaseLockForFileDb, databaseType, false, observable,
            externalConnectionsManager
        )
        // Collator.getInstance() returns a collator for the JVM's default locale. The same
        // instance goes to the processor provider and to the utilities, so both compare strings
        // alike.
        private val collator: Collator = Collator.getInstance()
        private val typesMapping = G5TypesMapping(false)
        // The type mirror registry, value converter provider and DB type registry are used as they
        // are, not constructed, so connections share them. The types mapping, base value
        // converter, function registry and conversions provider are new for each connection.
        private val typeMirrorRegistry = G5TypeMirrorRegistry
        private val baseValueConverter = BaseValueConverter(typeMirrorRegistry)
        private val converterProvider = G5ValueDbConverterProvider
        private val dbTypeRegistry = G5DbTypeRegistry
        // This provider is chosen by the database type. The executor core and the bulk executor
        // provider both use it for DBMS-specific value conversions.
        private val conversionsProvider = DbmsSpecificConversionsProvider(databaseType)
        private val functionRegistry = FunctionRegistry()
        // These anonymous objects override nothing, so they work entirely through the default
        // members of their interfaces.
        private val fieldExpressionProvider = object : IFieldExpressionProvider {}
        private val virtualViewProcessingProvider = object : IVirtualViewProcessingProvider {}
        // This is a factory rather than a single generator, so each QueryStringBuilder gets its
        // own TextGenerator. The processor provider, the text executor and the utilities share the
        // factory.
        private val textGeneratorFactory = { builder: QueryStringBuilder -> TextGenerator(builder) }
        // The executor core and the bulk executor provider share this reader factory, so query
        // rows and bulk selections are read with the same type mapping and converters.
        private val rowReaderFactory = G5RowReaderFactory(typesMapping, typeMirrorRegistry, converterProvider, dbTypeRegistry)
        // The internal manager subscribes to the observable as it is built, before any executor
        // that can run statements exists.
        private val tempTablesManagerInternal = TreeSqlTempTablesManagerInternal(connectionManager).also { observable.subscribe(it) }
        // The public manager wraps the internal one. The connection delegates
        // ITreeSqlConnectionTempTablesManager to it, and the executor core receives both managers.
        val tempTablesManager = TreeSqlConnectionTempTablesManager(tempTablesManagerInternal)
        // ::ExpressionSlicerFactory passes a constructor reference, not an instance, so the
        // binding gets a way to create slicer factories rather than one shared factory.
        private val dbBinding = DbBinding(
            typesMapping, converterProvider, dbTypeRegistry, viewMappingProvider, ::ExpressionSlicerFactory
        )
        // This object gathers five name-resolution parts behind one interface. Properties
        // initialise top-down, so every Parts value it reads is already set when it is created
        // here.
        private val namesBinding = object : INamesBinding {
            override val viewProvider = this@Parts.viewProvider
            override val virtualViewProcessingProvider = this@Parts.virtualViewProcessingProvider
            override val functionRegistry = this@Parts.functionRegistry
            override val typeMirrorRegistry = this@Parts.typeMirrorRegistry
            override val baseValueConverter = this@Parts.baseValueConverter
        }
        // DayOfWeek.MONDAY is passed here and to the utilities below, so processing and the
        // utilities use the same week start. The processor provider receives the internal temp
        // tables manager, while the executor core gets both.
        private val processorProvider = TreeSqlProcessorProvider(
            dbBinding, accessControl, fieldExpressionProvider, namesBinding, langAlias, false, collator,
            databaseType, null, tempTablesManagerInternal, textGeneratorFactory, externalConnectionsManager,
            DayOfWeek.MONDAY, false, false
        )
        // The core builds its own processed statement cache. The AST executor and the text
        // executor below both wrap this one core, so they share that cache and the same processor
        // provider.
        private val executorCore = TreeSqlAstExecutorCore(
            connectionManager, processorProvider, tempTablesManager, tempTablesManagerInternal, rowReaderFactory,
            conversionsProvider, baseValueConverter
        )
        // The connection's ITreeSqlAstExecutor members go here. This wrapper receives the language
        // alias, the converter and the access control on top of the core.
        val astExecutor: ITreeSqlAstExecutor =
            TreeSqlAstExecutorBoilerplate(executorCore, langAlias, baseValueConverter, accessControl)
        // The text executor parses with TreeSqlParserFactory and keeps parsed batches in a
        // TreeSqlCache sized PARSED_AST_CACHE_SIZE. That cache is created here, so each connection
        // has its own.
        val textExecutor: ITreeSqlTextExecutor = TreeSqlTextExecutor(
            connectionManager, executorCore, langAlias, typeMirrorRegistry, baseValueConverter, TreeSqlParserFactory,
            UserNamespaceContext, textGeneratorFactory, accessControl, TreeSqlCache(PARSED_AST_CACHE_SIZE), false
        )
        // The utilities receive no connection manager and no executor core, only the type, schema,
        // language and parsing parts, so they cannot reach the database through this connection.
        val utils: ITreeSqlExecutorUtils = TreeSqlExecutorUtils(
            collator, typesMapping, dbTypeRegistry, typeMirrorRegistry, externalConnectionsManager, baseValueConverter,
            viewProvider, virtualViewProcessingProvider, accessControl, langAlias, false, fieldExpressionProvider,
            functionRegistry, textGeneratorFactory, TreeSqlParserFactory, DayOfWeek.MONDAY, false
        )
        // The bulk executor provider gets the same connection manager, conversions provider, row
        // reader factory and internal temp tables manager as the executor core. Bulk reads and
        // writes therefore use the same connection and temp table state as statements.
        val bulkExecutorProvider = BulkExecutorProvider(
            connectionManager, conversionsProvider, databaseType, typesMapping, viewProvider, viewMappingProvider,
            tempTablesManagerInternal, typeMirrorRegistry, converterProvider, dbTypeRegistry, rowReaderFactory
        )
    }

    private companion object {
        /** How many parsed texts with parameters the connection keeps. */
        const val PARSED_AST_CACHE_SIZE = 100
    }
}
