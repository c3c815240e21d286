/*
 * Turns a parsed TreeSQL statement into a processed, DB-ready statement, and later produces its
 * SQL text and parameter values. process works on a deep copy. It registers value-based sources,
 * then transforms the copy, checks rights and adds read filters, validates and folds constants.
 * Next it runs the DBMS-specific domain postprocessor, slices the statement into DB columns and
 * runs the sliced postprocessor. Parameters, external sub-expressions and caching data collected
 * along the way go into the result. Temp table creation returns early with a statement built from
 * the view's columns. createSql and getParameterValues take a processed statement back with
 * concrete values and check them first when validators were bound.
 */
package com.e1c.g5.treesql.execution.impl

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sql.SqlIdentifier
import com._1c.dmf.sql.expressions.ConstantSqlExpression
import com._1c.dmf.sqlframework.IDbmsVersion
import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.views.IExternalView
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.getValueBasedSourceParameterName
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.isValueBasedSourceName
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.statements.supplementary.FieldTypeDescription
import com.e1c.g5.treesql.ast.statements.supplementary.RegularFieldDescription
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.DerivativeParameter
import com.e1c.g5.treesql.FakeValueValidatorBindingContainer
import com.e1c.g5.treesql.ValueValidatorBindingContainer
import com.e1c.g5.treesql.foldConstants
import com.e1c.g5.treesql.registerFieldValueValidators
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.ParameterCachingBoundContainer
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.*
import com.e1c.g5.treesql.execution.ColumnInfo
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheUsage
import com.e1c.g5.treesql.execution.impl.caching.ProcessedStatementCache
import com.e1c.g5.treesql.execution.impl.caching.registerParameterBounds
import com.e1c.g5.treesql.execution.impl.caching.transientSourceProjections
import com.e1c.g5.treesql.execution.impl.dbms.ISlicedPostprocessorDependencies
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.getSelectItemTypeDomain
import com.e1c.g5.treesql.internal.lang.transformation.replaceWith
import com.e1c.g5.treesql.lang.TreeSqlDbFacility
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import java.util.IdentityHashMap
import java.util.TreeMap
import java.util.TreeSet
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.views.IViewProvider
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
 * Receives the domain statement at debug level once domain postprocessing is done and before
 * slicing.
 */
internal val DOMAIN_PROCESSED_LOGGER: Logger = LoggerFactory.getLogger("TreeSql.Domain.Processed")

internal val DB_LOGGER: Logger = LoggerFactory.getLogger("TreeSql.Db")

/**
 * Turns one statement into a [ProcessedStatement]: binds its names to the views of
 * [viewProvider], computes types, applies [accessControl], runs the DBMS domain postprocessor,
 * slices values into DB columns and runs the sliced postprocessor. One instance serves one
 * namespace, owner and set of visible views; [TreeSqlProcessorProvider] builds them.
 */
class TreeSqlProcessor internal constructor(
    internal val collator: Collator,
    private val dbBinding: DbBinding,
    private val accessControl: IAccessControl,
    private val fieldExpressionProvider: IFieldExpressionProvider,
    private val namesBinding: INamesBinding,
    private val viewProvider: IViewProvider,
    private val virtualViewProcessingProvider: IVirtualViewProcessingProvider,
    internal val viewMappingProvider: IViewMappingProvider,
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
    /** [process] through [cache], where [useCache] allows. */
    fun process(statement: IStatement, parameterValues: ParameterMetaContainer, useCache: TreeSqlCacheUsage, cache: ProcessedStatementCache) =
        cache.get(statement, useCache, listOf(namespaceContext, ownerContext, valueBasedSourceServices), accessControl,
            namesBinding.typeMirrorRegistry.typeMap, viewProvider, parameterValues) { process(statement, parameterValues) }

    /**
     * Processes [statement] with [parameterValues]; the statement itself is not changed.
     */
    fun process(statement: IStatement, parameterValues: ParameterMetaContainer): ProcessedStatement {
        // Every later step transforms and replaces nodes in place, so all of them work on this
        // copy and never touch the caller's statement.
        val st = statement.deepCopy()
        // These collectors are filled as side effects of the steps below. They hold external
        // sub-expressions, derivative parameters, parameter bounds, views read under read
        // predicates and attribute-resolve parameters, and they end up in the Parameters and
        // Caching parts of the result.
        val external = ExternalSubExpressionsContainer()
        val derivative = DerivativeParameterContainer()
        val bounds = ParameterCachingBoundContainer()
        val usedReadRights = TreeSet<LongName>()
        val attributeResolveParameters = TreeSet<ShortName>()
        val validators = ValueValidatorBindingContainer()
        val context = TreeSqlDomainFacility.Context(
            domainFacility(), st, parameterValues, external, derivative, validators, bounds,
            usedReadRights, attributeResolveParameters
        )
        // Runs before the temp table shortcut and before any transformation, so even a CREATE TEMP
        // TABLE statement has its value-based sources registered.
        addValueBasedSources(context, st, parameterValues)
        // A plain CREATE TEMP TABLE skips transformation, access control, folding and slicing
        // entirely; its view comes straight from its declared fields.
        if (st is CreateTempTableStatement) {
            return createTempTable(context, st, context.tableLinker.getTempTableView(context.mainTypeSystemContext, st, false))
        }
        context.initialTransformer.transform(st)
        val requiredRights = TreeMap<LongName, MutableSet<ViewOperation>>()
        // Access control may swap tables for filtered subqueries. Those new nodes need the same
        // initial transformation, so it runs a second time only when something was replaced.
        if (applyAccessControl(st, requiredRights, usedReadRights)) context.initialTransformer.transform(st)
        context.astValidator.validate(st)
        registerFieldValueValidators(context, st)
        // Bounds are registered before constant folding, which may still rewrite the expressions
        // they were taken from.
        registerParameterBounds(st, bounds)
        // Folding uses the given parameter values and the derivative parameters collected so far.
        constComputer(context.typeCalculator, parameterValues, derivative.parameters).foldConstants(st)
        // Unlike CREATE TEMP TABLE, a SELECT that fills a temp table is checked for rights,
        // validated and folded before it returns early.
        if (st is SelectStatement && st.isTempTableCreation) {
            return createTempTable(context, st, context.tableLinker.getTempTableView(context.mainTypeSystemContext, st))
        }
        // Decided twice: by the domain statement here and by the sliced one below. The two results
        // are OR-ed, so once this is true it stays true.
        var forDmfSource = dbmsSpecificPostprocessorProvider.needExecuteThroughDmfSourceDomain(viewProvider, st, dbmsVersion)
        // The postprocessor may rewrite st, so the statement is transformed and validated again
        // afterwards.
        dbmsSpecificPostprocessorProvider.getDomainPostProcessor(viewProvider)?.let {
            it.process(st)
            context.initialTransformer.transform(st)
            context.astValidator.validate(st)
        }
        DOMAIN_PROCESSED_LOGGER.debug("Domain statement: {}", st)
        // Columns come from the first union part only and are typed on the domain statement,
        // before slicing. Each item there must be an ExpressionSelectListItem with an alias, or
        // the cast or the !! fails. Non-select statements get null.
        val columns = (st as? SelectStatement)?.let { select ->
            select.unionParts[0].selectList.indices.map { i ->
                val type = getSelectItemTypeDomain(context.mainTypeSystemContext, context.typeCalculator, select, i)
                ColumnInfo((select.unionParts[0].selectList[i] as ExpressionSelectListItem).alias!!, context.typeCalculator.hostDomain(type))
            }
        }
        val dbContext = TreeSqlDbFacility.Context(dbFacility(), context)
        // The slicer is made per DB context, and slicing collects its parameters into
        // dbContext.slicedParameters, which the postprocessor and the result read.
        val slicer = dbBinding.slicerFactoryCreator(dbContext)
        val sliced = slicer.slice(st)
        forDmfSource = forDmfSource || dbmsSpecificPostprocessorProvider.needExecuteThroughDmfSourceSliced(viewProvider, sliced, dbmsVersion)
        // The sliced postprocessor is chosen by forDmfSource. Its return value is not used, so the
        // result below takes sliced as it stands after this call.
        dbmsSpecificPostprocessorProvider.getSlicedPostprocessor(forDmfSource).process(object : ISlicedPostprocessorDependencies {
            override val domainTypeMirrorRegistry = namesBinding.typeMirrorRegistry
            override val typeSystemContext = context.mainTypeSystemContext
            override val typeCalculator = context.typeCalculator
            override val viewMappingProvider = this@TreeSqlProcessor.viewMappingProvider
            override val viewProvider = this@TreeSqlProcessor.viewProvider
            override val typesMapping = dbBinding.typesMapping
            override val slicedParameters = dbContext.slicedParameters
            override val externalSubExpressionsContainer = external
            override val derivativeParameterContainer = derivative
            override val parameterBoundContainer = bounds
            override val slicingFacade = slicer
            override val dbmsVersion = this@TreeSqlProcessor.dbmsVersion
        }, sliced)
        // toMap takes snapshots of the collected parameters.
        val parameters = ProcessedStatement.Parameters(dbContext.slicedParameters.toMap(), derivative.parameters.toMap(), validators.bindings)
        // requiredRights is copied into a new TreeMap, and its key set also picks the
        // transient-source projections.
        val caching = ProcessedStatement.Caching(
            TreeMap(requiredRights), transientSourceProjections(viewProvider, requiredRights.keys), usedReadRights, bounds.bounds,
            attributeResolveParameters
        )
        // columns!! holds only while a sliced SelectStatement always comes from a domain
        // SelectStatement, the only case in which columns was computed.
        return if (sliced is SelectStatement) {
            ProcessedStatement.Select(sliced, columns!!, slicer.columnMappings, forDmfSource, parameters, external.expressions, caching)
        } else ProcessedStatement.Other(sliced, forDmfSource, parameters, external.expressions, caching)
    }

    /** Hands each value-based source [statement] names whose parameter has a value to the external connections manager. */
    private fun addValueBasedSources(context: TreeSqlDomainFacility.Context, statement: IStatement, parameterValues: ParameterMetaContainer) {
        // Without value-based source services nothing is registered.
        val services = valueBasedSourceServices ?: return
        // distinct() registers each source name once even when several FROM items use it.
        for (name in statement.nodeSequence().filterIsInstance<NamedFromListItem>().map { it.name }.filter { isValueBasedSourceName(it) }.distinct()) {
            // A source whose parameter is not among the given parameter names is skipped, not
            // reported.
            val parameter = getValueBasedSourceParameterName(name).takeIf { it in parameterValues.parameterNames } ?: continue
            // The parameter's value is also recorded as its source in parameterValues before the
            // view is built from it.
            val value = parameterValues.getParameter(parameter).value.also { parameterValues.setSource(parameter, it) }
            val view = object : IExternalView {
                override val name = name
                override val fields = services.getFields(value).map { FieldData(it.name, it.nameRu, it.type).toField(this) }
            }
            // Each field maps to one column named by the field's plain name. single() throws when
            // the field's type maps to no essence or to more than one.
            val mapping = ViewMapping("", view.fields.associate { field ->
                val essence = dbBinding.typesMapping.getEssences(context.typeCalculator.getFieldType(field).typeSet).flatten().single()
                field.name to FieldMapping(listOf(mapOf(essence to field.name.namePlain)))
            })
            externalConnectionsManager.addTransientValueBasedSource(view, mapping, services.getRows(value))
        }
    }

    /**
     * The temp table [view] that [statement] creates: the view, the DB columns of its fields and, as the statement,
     * one field per DB column typed by the column's essence and qualified by its precision.
     */
    private fun createTempTable(context: TreeSqlDomainFacility.Context, statement: IStatement, view: ITempTableView): ProcessedStatement {
        val typesMapping = dbBinding.typesMapping
        val columns = ArrayList<RegularFieldDescription>()
        // Expression fields get no DB columns. Every other field maps, slot by slot, each of its
        // essences to a column name.
        val fieldsMapping = view.fields.filter { it !is IExpressionField }.associate { field ->
            val domain = context.typeCalculator.getFieldType(field)
            val essences = typesMapping.getEssences(domain.typeSet)
            field.name to FieldMapping(essences.mapIndexed { slot, set ->
                set.associateWith { essence ->
                    val column = if (essences.size == 1 && set.size == 1) field.name.namePlain else "${field.name.namePlain}_${slot}_$essence"
                    // Strings and binaries carry their length only when it is limited. Decimals
                    // always carry length and fractional length. With no descriptor, the column
                    // has no qualifiers.
                    val qualifiers = when (val d = typesMapping.getEssenceTypeDescriptor(domain, slot, essence)) {
                        is StringTypeDescriptor -> listOfNotNull((d.length as? Length.Limited)?.value)
                        is DecimalTypeDescriptor -> listOf(d.length, d.fractionalPartLength)
                        is BinaryTypeDescriptor -> listOfNotNull((d.length as? Length.Limited)?.value)
                        null -> emptyList()
                    }
                    // Columns are appended in mapping order, and that order becomes the order of
                    // the created table's columns.
                    columns += RegularFieldDescription(ShortName.unqualified(column), listOf(
                        FieldTypeDescription(LongName.unqualified(essence.valueNature.name), qualifiers)
                    ))
                    column
                }
            })
        }
        // The new statement takes the original's position.
        val sliced = CreateTempTableStatement(DataNode(view.name), columns).also { it.position = statement.position }
        // Temp table creation carries empty parameter and caching data.
        return ProcessedStatement.CreateTempTable(sliced, view, fieldsMapping, false, ProcessedStatement.Parameters.EMPTY, ProcessedStatement.Caching.EMPTY)
    }

    /**
     * The SQL text of [processed] in the dialect of [databaseType] and the values of its parameters, taken from
     * [parameterValues].
     */
    fun createSql(
        processed: ProcessedStatement,
        parameterValues: ParameterMetaContainer,
        databaseType: DatabaseType,
        conversions: IDBMSSpecificConversionsProvider
    ): Pair<String, Map<SqlIdentifier, ConstantSqlExpression>> {
        // Values go through getParameterValues, so any bound validators run before the SQL is
        // built.
        return dbFacility().createSql(processed.statement, databaseType, conversions, getParameterValues(processed, parameterValues))
    }

    /** The values of the sliced parameters of [processed], taken from [parameterValues]. */
    fun getParameterValues(processed: ProcessedStatement, parameterValues: ParameterMetaContainer): Map<ShortName, Any?> {
        val info = processed.parametersInfo
        // Only when validators were bound does this build a throwaway domain context, used just
        // for its type calculator in the constant computer that validateValues receives.
        if (info.valueValidatorBindings.isNotEmpty()) validateValues(constComputer(TreeSqlDomainFacility.Context(domainFacility(), processed.statement,
            parameterValues, ExternalSubExpressionsContainer(), DerivativeParameterContainer(), FakeValueValidatorBindingContainer,
            ParameterCachingBoundContainer(), TreeSet(), TreeSet()).typeCalculator, parameterValues, info.derivativeParameters), info.valueValidatorBindings)
        return dbFacility().getParameterValues(info.slicedParameters, info.derivativeParameters, parameterValues)
    }

    /** The computer of constant expressions with [parameterValues] and [derivative] parameters. */
    private fun constComputer(typeCalculator: ITypeCalculator, parameterValues: ParameterMetaContainer, derivative: Map<ShortName, DerivativeParameter>) =
        ConstComputerProvider(
            collator, langAlias, namespaceContext, ownerContext?.ownerName, namesBinding.typeMirrorRegistry, viewProvider,
            namesBinding.functionRegistry, dbBinding.dbTypeRegistry, typeCalculator, beginOfWeek
        ).getComputer(parameterValues, derivative)

    /**
     * Checks the rights on the views [statement] names, collecting them in [requiredRights], and puts the read
     * predicates of the views read in place of them (collected in [usedReadRights]); tells whether it did.
     */
    private fun applyAccessControl(
        statement: IStatement,
        requiredRights: MutableMap<LongName, MutableSet<ViewOperation>>,
        usedReadRights: MutableSet<LongName>
    ): Boolean {
        // Collects every named target with its operation. A FROM item that is the target of its
        // DML statement is not counted as a read, because the DML node already yields it with its
        // own operation.
        val targets = statement.nodeSequence().mapNotNull { node ->
            when (node) {
                is InsertValuesStatement -> node.table to ViewOperation.INSERT
                is InsertSelectStatement -> node.table to ViewOperation.INSERT
                is UpdateStatement -> node.target.name to ViewOperation.UPDATE
                is DeleteStatement -> node.target.name to ViewOperation.DELETE
                is NamedFromListItem -> if ((node.parent as? IDmlWithFromStatement)?.target === node) null else node.name to ViewOperation.READ
                else -> null
            }
        }.toList()
        for ((name, operation) in targets) {
            // Insert, update and delete on an external view are rejected before any right is
            // checked.
            if (operation != ViewOperation.READ && viewProvider.getView(name) is IExternalView) {
                throw TreeSqlValidationException(statement.position, IMessageList.messages.external_source_modification_not_allowed())
            }
            // The operation is recorded before the check. A denial throws, so a partly filled map
            // never reaches a result.
            requiredRights.getOrPut(name) { TreeSet() } += operation
            if (!accessControl.isPrivilegeGranted(name, operation)) {
                throw TreeSqlValidationException(statement.position, messages.access_denied(name, operation.term.toString()))
            }
        }
        var replaced = false
        // The list is taken before any replacement, so the NamedFromListItem placed inside each
        // new subquery is never visited and filtered again.
        for (item in statement.nodeSequence().filterIsInstance<NamedFromListItem>().toList()) {
            if ((item.parent as? IDmlWithFromStatement)?.target === item || !accessControl.hasReadPredicate(item.name)) continue
            // Builds SELECT * FROM name alias WHERE predicate. The predicate is deep-copied so
            // each replacement gets its own nodes.
            val filter = UnionPart(
                listOf(AsteriskSelectListItem()), listOf(NamedFromListItem(item.name, item.alias)),
                accessControl.getReadPredicate(item.name).predicate.deepCopy()
            )
            // The subquery keeps the original alias, so references to that alias still resolve.
            item.replaceWith(SubQueryFromListItem(SelectStatement(listOf(filter)), item.alias))
            usedReadRights += item.name
            replaced = true
        }
        return replaced
    }

    // A fresh facility is built on every call, each with its own IdentityHashMap.
    private fun domainFacility() = TreeSqlDomainFacility(
        collator, langAlias, namespaceContext, ownerContext, supportEngineerMode, textGeneratorFactory,
        dbBinding.typesMapping, dbBinding.dbTypeRegistry, namesBinding.typeMirrorRegistry, externalConnectionsManager,
        namesBinding.baseValueConverter, true, viewProvider, virtualViewProcessingProvider, accessControl,
        fieldExpressionProvider, false, true, namesBinding.functionRegistry, valueBasedSourceServices, IdentityHashMap(),
        dbmsVersion, disableTypeValidationOnCompare, true, true, beginOfWeek, isV8
    )

    // A fresh DB facility is built per call from the fixed DB bindings, the view mapping provider
    // and the type map.
    private fun dbFacility() = TreeSqlDbFacility(
        dbBinding.typesMapping, dbBinding.converterProvider, dbBinding.dbTypeRegistry, viewMappingProvider,
        namesBinding.typeMirrorRegistry.typeMap
    )
}
