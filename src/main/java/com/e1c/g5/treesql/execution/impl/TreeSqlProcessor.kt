package com.e1c.g5.treesql.execution.impl

import com._1c.dmf.sqlframework.IDbmsVersion
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.customsource.IValueBasedSourceServices
import com.e1c.g5.treesql.execution.IExternalConnectionsManager
import com.e1c.g5.treesql.execution.impl.dbms.IDbmsSpecificPostprocessorProvider
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias
import java.text.Collator
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.threeten.bp.DayOfWeek

/**
 * Logger for domain-processed query output.
 */
internal val DOMAIN_PROCESSED_LOGGER: Logger = LoggerFactory.getLogger("TreeSql.Domain.Processed")

/**
 * Logger for database-level activity.
 */
internal val DB_LOGGER: Logger = LoggerFactory.getLogger("TreeSql.Db")

/**
 * Turns one statement into a [ProcessedStatement]: binds its names to the views of
 * [viewProvider], computes types, applies [accessControl], runs the DBMS domain postprocessor,
 * slices values into DB columns and runs the sliced postprocessor. One instance serves one
 * namespace, owner and set of visible views; [TreeSqlProcessorProvider] builds them.
 */
class TreeSqlProcessor internal constructor(
    private val collator: Collator,
    private val dbBinding: DbBinding,
    private val accessControl: IAccessControl,
    private val fieldExpressionProvider: IFieldExpressionProvider,
    private val namesBinding: INamesBinding,
    private val viewProvider: IViewProvider,
    private val virtualViewProcessingProvider: IVirtualViewProcessingProvider,
    private val viewMappingProvider: IViewMappingProvider,
    private val namespaceContext: INamespaceContext,
    private val ownerContext: OwnerContext?,
    private val langAlias: LangAlias,
    private val supportEngineerMode: Boolean,
    private val dbmsSpecificPostprocessorProvider: IDbmsSpecificPostprocessorProvider,
    private val dbmsVersion: IDbmsVersion?,
    private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    private val externalConnectionsManager: IExternalConnectionsManager,
    private val valueBasedSourceServices: IValueBasedSourceServices?,
    private val beginOfWeek: DayOfWeek,
    private val disableTypeValidationOnCompare: Boolean,
    private val isV8: Boolean
) {
    /**
     * Processes [statement] with [parameterValues]; the statement itself is not changed.
     */
    fun process(statement: IStatement, parameterValues: ParameterMetaContainer): ProcessedStatement =
        TODO("issue 6: bind names, compute types, apply access control, run the domain postprocessor, slice and run the sliced postprocessor")
}
