/*
 * Builds TreeSqlProcessor instances by combining settings fixed at construction (database binding,
 * access control, collation, week start, DBMS type and version, and flags) with per-call view
 * providers, namespace and owner context. The three getProcessor overloads cover three cases:
 * explicit view providers, providers derived from a temp-tables scope, and the default providers
 * held by namesBinding and dbBinding. The temp-tables overload delegates to the explicit one. The
 * DBMS-specific postprocessor provider is picked from databaseType each time a processor is built.
 */
package com.e1c.g5.treesql.execution.impl

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sqlframework.IDbmsVersion
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.customsource.IValueBasedSourceServices
import com.e1c.g5.treesql.execution.IExternalConnectionsManager
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope
import com.e1c.g5.treesql.execution.impl.dbms.DbEngSpecificPostprocessorProvider
import com.e1c.g5.treesql.execution.impl.dbms.DefaultDbmsSpecificPostprocessorProvider
import com.e1c.g5.treesql.execution.impl.dbms.H2SpecificPostprocessorProvider
import com.e1c.g5.treesql.execution.impl.dbms.IDbmsSpecificPostprocessorProvider
import com.e1c.g5.treesql.execution.impl.dbms.MsSqlSpecificPostprocessorProvider
import com.e1c.g5.treesql.execution.impl.dbms.PostgreSqlSpecificPostprocessorProvider
import com.e1c.g5.treesql.execution.impl.dbms.SqLiteSpecificPostprocessorProvider
import com.e1c.g5.treesql.execution.impl.temp.ITreeSqlTempTablesManagerInternal
import com.e1c.g5.treesql.execution.impl.temp.getTransientProviders
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias
import java.text.Collator
import org.threeten.bp.DayOfWeek

/**
 * Every property is a read-only val, so one instance can hand out any number of processors, each
 * built from the same shared dependencies plus the caller's context.
 */
class TreeSqlProcessorProvider(
    private val dbBinding: DbBinding,
    private val accessControl: IAccessControl,
    private val fieldExpressionProvider: IFieldExpressionProvider,
    private val namesBinding: INamesBinding,
    private val langAlias: LangAlias,
    private val supportEngineerMode: Boolean,
    private val collator: Collator,
    private val databaseType: DatabaseType,
    private val dbmsVersion: IDbmsVersion?,
    private val tempTablesManagerInternal: ITreeSqlTempTablesManagerInternal,
    private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    private val externalConnectionsManager: IExternalConnectionsManager,
    private val beginOfWeek: DayOfWeek,
    private val disableTypeValidationOnCompare: Boolean,
    private val isV8: Boolean
) {
    /**
     * Builds a processor over caller-supplied view and mapping providers. The virtual view
     * processing provider still comes from namesBinding, so it is not replaced together with
     * viewProvider.
     */
    fun getProcessor(
        viewProvider: IViewProvider,
        viewMappingProvider: IViewMappingProvider,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        valueBasedSourceServices: IValueBasedSourceServices?,
    ): TreeSqlProcessor {
        // Arguments are positional and must follow the TreeSqlProcessor constructor order; the
        // three Boolean flags share a type, so swapping any two of them would still compile.
        return TreeSqlProcessor(
            collator,
            dbBinding,
            accessControl,
            fieldExpressionProvider,
            namesBinding,
            viewProvider,
            namesBinding.virtualViewProcessingProvider,
            viewMappingProvider,
            namespaceContext,
            ownerContext,
            langAlias,
            supportEngineerMode,
            this.dbmsSpecificPostprocessorProvider,
            dbmsVersion,
            textGeneratorFactory,
            externalConnectionsManager,
            valueBasedSourceServices,
            beginOfWeek,
            disableTypeValidationOnCompare,
            isV8
        )
    }

    fun getProcessor(
        tempTablesScope: ITreeSqlTempTablesScope,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
        valueBasedSourceServices: IValueBasedSourceServices?,
    ): TreeSqlProcessor {
        // Derives a view provider and a view mapping provider from the defaults, the temp tables
        // manager, the given scope and the external connections manager; the result is
        // destructured into the two values passed on below.
        val (viewProvider, viewMappingProvider) = getTransientProviders(
            namesBinding.viewProvider, dbBinding.viewMappingProvider,
            tempTablesManagerInternal,
            tempTablesScope,
            externalConnectionsManager
        )
        return getProcessor(
            viewProvider,
            viewMappingProvider,
            namespaceContext,
            ownerContext,
            valueBasedSourceServices
        )
    }

    /**
     * Uses the default providers from namesBinding and dbBinding and passes null for value-based
     * source services, so a processor built here has none.
     */
    fun getProcessor(namespaceContext: INamespaceContext, ownerContext: OwnerContext?): TreeSqlProcessor {
        return TreeSqlProcessor(
            collator,
            dbBinding,
            accessControl,
            fieldExpressionProvider,
            namesBinding,
            namesBinding.viewProvider,
            namesBinding.virtualViewProcessingProvider,
            dbBinding.viewMappingProvider,
            namespaceContext,
            ownerContext,
            langAlias,
            supportEngineerMode,
            this.dbmsSpecificPostprocessorProvider,
            dbmsVersion,
            textGeneratorFactory,
            externalConnectionsManager,
            null,
            beginOfWeek,
            disableTypeValidationOnCompare,
            isV8
        )
    }

    /**
     * A computed getter with no backing field, so the when runs on every processor build, and
     * declaring it below the functions causes no initialization-order problem. Any DatabaseType
     * not matched below falls back to the default provider.
     */
    private val dbmsSpecificPostprocessorProvider: IDbmsSpecificPostprocessorProvider
        get() {
            return when (databaseType) {
                DatabaseType.MS_SQL_SERVER -> MsSqlSpecificPostprocessorProvider
                DatabaseType.POSTGRESQL -> PostgreSqlSpecificPostprocessorProvider
                DatabaseType.DBENG8 -> DbEngSpecificPostprocessorProvider
                DatabaseType.SQLITE -> SqLiteSpecificPostprocessorProvider
                DatabaseType.H2 -> H2SpecificPostprocessorProvider
                else -> DefaultDbmsSpecificPostprocessorProvider
            }
        }
}
