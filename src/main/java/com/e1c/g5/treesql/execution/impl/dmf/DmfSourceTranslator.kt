/*
 * Translates a parsed tree-SQL query into a DMF Source tree that the DMF source processor can run
 * against SQL tables, temporary tables and external custom or NoSQL connections. The translator is
 * a visitor. Statements become Source objects, select-list items become name and expression pairs,
 * ORDER BY items become OrderBy values, and expressions become SourceExpression nodes. Typed visit
 * overloads cast the visitor's untyped result to these kinds. The SourceIdentifier parameter
 * carries the name under which the enclosing select's projection is exposed, so column aliases
 * resolve against it. Each union part is first collected into a UnionPartResult, and only once the
 * whole statement is known is it wrapped with projection, DISTINCT, ordering and limits.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com._1c.dmf.nosql.NoSqlStoreDocument
import com._1c.dmf.nosql.NoSqlStoreType
import com._1c.dmf.nosql.QueriableArrayImpl
import com._1c.dmf.nosql.QueryNoSql
import com._1c.dmf.source.AliasedSource
import com._1c.dmf.source.JoinedSources
import com._1c.dmf.source.NoSqlStoreId
import com._1c.dmf.source.OrderedColumns
import com._1c.dmf.source.OrderedSource
import com._1c.dmf.source.Source
import com._1c.dmf.source.SourceExpression
import com._1c.dmf.source.SourceIdentifier
import com._1c.dmf.source.Sources
import com._1c.dmf.source.SqlSourceId
import com._1c.dmf.source.aggregate.SourceAggregateFunctions
import com._1c.dmf.source.expression.AssertSourceExpression
import com._1c.dmf.source.expression.AtTimeZoneSourceExpression
import com._1c.dmf.source.expression.BinarySourceExpression
import com._1c.dmf.source.expression.BooleanSourceExpression
import com._1c.dmf.source.expression.CastSourceExpression
import com._1c.dmf.source.expression.ColumnSourceExpression
import com._1c.dmf.source.expression.ConcatSourceExpression
import com._1c.dmf.source.expression.ExistsSourceExpression
import com._1c.dmf.source.expression.FunctionSourceExpression
import com._1c.dmf.source.expression.NullSourceExpression
import com._1c.dmf.source.expression.SourceExpressions
import com._1c.dmf.source.expression.UnarySourceExpression
import com._1c.dmf.sourceframework.NoSqlSourceJavaProcessorAbstr
import com._1c.dmf.sourceframework.SourceProcessorDelegate
import com._1c.dmf.sourceframework.SourceProcessorFactory
import com._1c.dmf.sourceframework.settings.ISourceSettings
import com._1c.dmf.sourceframework.settings.SourceSettings
import com._1c.dmf.sql.SqlIdentifier
import com._1c.dmf.sqlframework.ISqlExecutor
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.mapping.g5specific.typemapping.G5DbFieldEssence
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.datalayer.typemirrors.dbms.DbTypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.G5DateTimeConstraints
import com.e1c.g5.treesql.ExternalSubExpression
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.RemoveTypesExpression
import com.e1c.g5.treesql.ast.expressions.RestrictedTypesExpression
import com.e1c.g5.treesql.ast.expressions.Sign
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.StructureFieldExpression
import com.e1c.g5.treesql.ast.expressions.TupleExpression
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.check.BetweenExpression
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.InSelectExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.MatchesExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.dbms.BitwiseAndExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbArbitraryFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbConvertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbReplicateExpression
import com.e1c.g5.treesql.ast.expressions.dbms.mssql.DbNCharExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbGetJsonbObjectElementExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbJsonbBuildObjectExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ComposeExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbArbitraryDmfFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbAssertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbExtractExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbPackExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionSlice
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionValue
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.PackComponentDescription
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.LiteralParameterExpression
import com.e1c.g5.treesql.ast.expressions.value.NameExpression
import com.e1c.g5.treesql.ast.expressions.value.NamedValueExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.IDeepCopyable
import com.e1c.g5.treesql.ast.misc.OrderDirection
import com.e1c.g5.treesql.ast.statements.AsteriskSelectListItem
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DefaultInsertValue
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.ISelectListItem
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SetDefaultFieldValue
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.TruncateStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.statements.supplementary.ExpressionFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.FieldTypeDescription
import com.e1c.g5.treesql.ast.statements.supplementary.IdentityFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.RegularFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor
import com.e1c.g5.treesql.execution.CustomExternalConnection
import com.e1c.g5.treesql.execution.IExternalConnectionsManager
import com.e1c.g5.treesql.execution.NoSqlExternalConnection
import com.e1c.g5.treesql.execution.impl.IParameterValueProvider
import com.e1c.g5.treesql.execution.impl.ListParameterValueTransformer
import com.e1c.g5.treesql.execution.impl.dbms.DbEngDateTimeConvertFunctionExpression
import com.e1c.g5.treesql.execution.impl.dbms.DbEngDecimalToDateTimeFunctionExpression
import com.e1c.g5.treesql.execution.impl.dbms.getDbColumnType
import com.e1c.g5.treesql.internal.lang.transformation.NameTerminator
import com.e1c.g5.treesql.lang.functions.ByteSizeFunctionExpression
import com.e1c.g5.treesql.lang.functions.DbSubstringFunctionExpression
import com.e1c.g5.treesql.lang.functions.FirstNotNullFunctionExpression
import com.e1c.g5.treesql.lang.functions.IntPartFunctionExpression
import com.e1c.g5.treesql.lang.functions.IsNullFunctionExpression
import com.e1c.g5.treesql.lang.functions.RoundFunctionExpression
import com.e1c.g5.treesql.lang.functions.StringLengthFunctionExpression
import com.e1c.g5.treesql.lang.functions.TruncFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeAddFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeConstructionFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeDiffFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePartChangeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodEndFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodStartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToDateFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToInstantFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateToDateTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DayOfWeekFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DayOfYearFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DbChangeTimeZoneFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DbDayOfWeekFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.InstantToDateTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.evaluateDateTimeFunction
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import com.e1c.g5rt.types.IG5Type
import com.google.common.collect.ImmutableSet
import java.math.BigDecimal
import java.text.Collator
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.threeten.bp.temporal.ChronoField

/**
 * Logger for this file; it warns when a NoSQL view is read by loading all of its data eagerly.
 */
private val LOGGER: Logger = LoggerFactory.getLogger(DmfSourceTranslator::class.java)

/**
 * The constructor arguments supply name resolution, column classes, external connections and
 * parameter values. isTempTableDbName decides whether a resolved table name is read as a temporary
 * table. Node kinds that the DMF path cannot express throw instead of returning a result.
 */
internal class DmfSourceTranslator(
	private val conversionsProvider: IDBMSSpecificConversionsProvider,
	private val viewMappingProvider: IViewMappingProvider,
	private val externalConnectionsManager: IExternalConnectionsManager,
	private val externalSubExpressions: Map<ShortName, ExternalSubExpression>,
	private val isTempTableDbName: (String) -> Boolean,
	private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
	private val parameterValueProvider: IParameterValueProvider
) : IQueryNodeVisitor<Any, SourceIdentifier>
{
	// Rewrites list-valued parameters in IN lists and comparisons before they are translated; it
	// reads values through the same parameterValueProvider as this class.
	private val listParameterValueTransformer = ListParameterValueTransformer(parameterValueProvider)
	// Read from the registry on each access rather than stored. It is used to tell decimal,
	// string, binary, integer and long casts apart, and to find the null type in result types.
	private val typeMap: PrimitiveTypeMap
		get() = typeMirrorRegistry.typeMap

	// Resolves view and field names to database table and column names for plain SQL sources.
	private val nameTerminator = NameTerminator(viewMappingProvider)

	// Typed overloads like this one call the generic visitor dispatch and cast its Any result. A
	// node that translates to a different kind fails here with ClassCastException.
	fun visit(node: IFromListItem, param: SourceIdentifier): Source
	{
		return super.visit(node, param) as Source
	}

	// A subquery in FROM is translated with its own alias as the SourceIdentifier. Its projection
	// is therefore exposed under that alias, and outer references resolve to it.
	override fun visitSubQueryFromListItem(node: SubQueryFromListItem, param: SourceIdentifier): Source
	{
		return visit(node.subQuery, SourceIdentifier.sourceName(node.alias.toString()))
	}

	override fun visitNamedFromListItem(node: NamedFromListItem, param: SourceIdentifier): AliasedSource
	{
		// A view without an external connection id is a plain database table; otherwise the kind
		// of connection decides which source type is built.
		val externalConnectionId = externalConnectionsManager.findViewConnectionId(node.name)
		if (externalConnectionId == null)
		{
			val dbTableName = nameTerminator.getDbTableName(node.name)
			val mapping = viewMappingProvider.getMapping(node.name)
			// Every database field of every view field becomes one column. Its name becomes an SQL
			// identifier, and its Java class is looked up from the DB type of its value nature.
			// The pairs are then split into parallel name and class lists, so a view whose fields
			// hold two and one database fields yields three columns.
			val (columns, types) = mapping.fieldsMapping
				.asSequence()
				.flatMap(DbFieldEntriesOfMapping)
				.map {
					SqlIdentifier.name(it.value) to
						conversionsProvider.getColumnClass(DB_TYPE_MAP.get(it.key.valueNature))
				}
				.unzip()
			val sourceAlias = SourceIdentifier.sourceName(node.alias.toString())
			// A temporary table takes source identifiers for its columns and the default SQL
			// source id; any other table is addressed by SQL identifiers with the column classes
			// alongside.
			if (isTempTableDbName(dbTableName))
			{
				val originalName = SourceIdentifier.sourceName(dbTableName)
				val columnIdentifiers = columns.map { SourceIdentifier.sourceName(it.name) }
				return Sources.temporaryTableSource(
					sourceAlias,
					originalName,
					Sources.orderedColumns(columnIdentifiers, types),
					SqlSourceId.defaultId()
				)
			}
			else
			{
				return Sources.tableSource(
					sourceAlias,
					SqlIdentifier.name(dbTableName),
					columns,
					types
				)
			}
		}
		else
		{
			val externalConnection = externalConnectionsManager.getConnection(externalConnectionId)
			// Only custom and NoSQL connections are accepted; any other connection class throws
			// IllegalStateException.
			when (externalConnection)
			{
				is CustomExternalConnection ->
				{
					return Sources.customSource(
						SourceIdentifier.sourceName(node.alias.toString()),
						externalConnection.id,
						externalConnection.customConnection.getDbColumns(conversionsProvider)
					)
				}

				is NoSqlExternalConnection    ->
				{
					val noSqlStoreId: NoSqlStoreId = externalConnection.id
					val type = externalConnection.noSqlStore.type
					// XODUS and NITRITE stores get dedicated sources under a random identifier
					// with no declared columns; the view alias is attached by the precursor
					// wrapper below.
					val noSqlSource: Source = when (type)
					{
						NoSqlStoreType.XODUS  ->
							Sources.xodusSource(
								SourceIdentifier.randomIdentifier(),
								noSqlStoreId,
								Sources.orderedColumns(listOf(), listOf())
							)
						NoSqlStoreType.NITRITE ->
							Sources.nitriteSource(
								SourceIdentifier.randomIdentifier(),
								noSqlStoreId,
								Sources.orderedColumns(listOf(), listOf())
							)
						else                 ->
						{
							// For any other store type every document is loaded into a fixed
							// in-memory source up front, which is why a warning is logged.
							LOGGER.warn("Reading all data from noSQL store")
							Sources.noSqlFixedSource(
								externalConnection
									.noSqlStore
									.allData
									.map(Sources::document)
							)
						}
					}
					// The precursor binds the NoSQL source to the view alias, the same alias that
					// visitNoSqlFieldExpression uses for its column precursors.
					return Sources.noSqlSourcePrecursor(SourceIdentifier.sourceName(node.alias.toString()), noSqlSource)
				}

				else                          -> throw IllegalStateException(
					"NoSqlView connection is ${externalConnection::class.java}"
				)
			}
		}
	}

	override fun visitJoinFromListItem(node: JoinFromListItem, param: SourceIdentifier): JoinedSources
	{
		// Each tree-SQL join type maps one to one to the DMF join type. Both sides and the
		// condition are translated with the same param, and a non-boolean condition is wrapped by
		// toBoolean.
		return Sources.joinedSources(
			when (node.type)
			{
				JoinType.LEFT ->
					JoinedSources.JoinType.LEFT
				JoinType.RIGHT ->
					JoinedSources.JoinType.RIGHT
				JoinType.FULL ->
					JoinedSources.JoinType.FULL
				JoinType.INNER ->
					JoinedSources.JoinType.INNER
			},
			visit(node.left, param),
			visit(node.right, param),
			visit(node.condition, param).toBoolean()
		)
	}

	fun visit(node: SelectStatement, param: SourceIdentifier): Source
	{
		return super.visit(node, param) as Source
	}

	fun visit(node: UnionPart, param: SourceIdentifier): UnionPartResult
	{
		return super.visit(node, param) as UnionPartResult
	}

	fun visit(node: ISelectListItem, param: SourceIdentifier): Pair<SourceIdentifier, SourceExpression>
	{
		val (name, expression) = super.visit(node, param) as Pair<*, *>
		return name as SourceIdentifier to expression as SourceExpression
	}

	fun visit(node: ExpressionWithDirection, param: SourceIdentifier): OrderedSource.OrderBy
	{
		return super.visit(node, param) as OrderedSource.OrderBy
	}

	fun visit(fromList: List<IFromListItem>, param: SourceIdentifier): Source
	{
		val fromListResult = fromList.map { visit(it, param) }
		// With no FROM items the result is a dual source, and a single item is used as is. Two or
		// more items are folded left into INNER joins on constant true, which is a cross join: [a,
		// b, c] becomes join(join(a, b), c).
		return when (fromListResult.size)
		{
			0    -> Sources.dualSource()
			1    -> fromListResult.single()
			// several sources are combined as a cross join
			else -> fromListResult.reduce { l, r ->
				Sources.joinedSources(JoinedSources.JoinType.INNER, l, r, SourceExpressions.constant(true))
			}
		}
	}

	// Builds one union part in SQL evaluation order: FROM, then WHERE as a filter, then GROUP BY,
	// then HAVING as a filter over the grouped source, then the select list as ordered columns.
	// Projection, DISTINCT and TOP are only recorded in the result and are applied later by
	// prepareForSelect or prepareForUnion.
	override fun visitUnionPart(node: UnionPart, param: SourceIdentifier): UnionPartResult
	{
		// SELECT ... INTO a named target is rejected.
		if (node.externalName != null)
		{
			throw UnsupportedOperationException("Select ... Into ... not supported by Dmf")
		}

		if (node.forUpdate.isNotEmpty())
		{
			TODO("G5RT-1152 Поддержка внешних источников данных")
		}

		var source: Source = visit(node.fromList, param)

		node.where?.let {
			source = Sources.filteredSource(source, visit(it, param).toBoolean())
		}

		if (node.groupBy.isNotEmpty())
		{
			source = Sources.groupBySource(source, node.groupBy.map { visit(it, param) })
		}

		// HAVING is wrapped after grouping, so it filters groups rather than input rows.
		node.having?.let {
			source = Sources.filteredSource(source, visit(it, param).toBoolean())
		}

		// Each select item yields an alias and expression pair; unzip keeps them in select-list
		// order as parallel lists.
		val (columnNames, expressions) = node.selectList
			.map { visit(it, param) }
			.unzip()
		val columns = Sources.orderedColumns(columnNames, expressions)

		val distinct = node.distinct
		// TOP must be a constant or a parameter holding an integral BigDecimal, as
		// getIntFromExpression requires.
		val top: Int? = node.top?.let { getIntFromExpression(it) }

		return UnionPartResult(source, columns, distinct, top)
	}

	// Translates a whole SELECT. A statement tied to an external connection is handed to that
	// connection. Otherwise the union parts are built, ordered and combined, and then OFFSET and
	// FETCH wrap the result.
	override fun visitSelectStatement(node: SelectStatement, param: SourceIdentifier): Source
	{
		if (node.indexBy.isNotEmpty())
		{
			throw UnsupportedOperationException("Select ... Into ... not supported by Dmf")
		}

		if (node.external != null)
		{
			// The custom connection converts the whole statement itself. It gets a callback that
			// translates nested expressions with this translator and the same param. Any other
			// connection kind throws.
			return when (val externalConnection = externalConnectionsManager.getConnection(node.external!!))
			{
				is CustomExternalConnection -> externalConnection.customConnection.convertQuery(
					conversionsProvider,
					node,
					externalSubExpressions,
					param,
					externalConnection.id,
					{ it: IExpression -> visit(it, param) }
				)
				else                        -> throw IllegalStateException("SelectStatement found for ${externalConnection::class.java}")
			}
		}

		val processedUnionParts = node.unionParts.map {
			visit(it, param)
		}

		// first() throws when the statement has no union parts.
		val firstUnionPart = processedUnionParts.first()

		var result: Source

		// With a single union part, ordering is applied before projection in prepareForSelect,
		// where select aliases do not exist yet. ORDER BY items that name an alias are therefore
		// replaced by the aliased select expression.
		if (processedUnionParts.size == 1 && node.orderBy.any { it.expression is ColumnAliasExpression })
		{
			val orderItems = node.orderBy
				.map {
					val expression = it.expression
					if (expression is ColumnAliasExpression)
					{
						// The select list must consist only of expression items, with exactly one
						// item carrying the alias; otherwise the cast or single() throws.
						val matching = node.unionParts.single().selectList
							.map { item -> item as ExpressionSelectListItem }
							.single { item -> expression.alias == item.alias }

						// The expression is deep-copied so that the ORDER BY item does not share
						// nodes with the select list.
						ExpressionWithDirection(
							(matching.expression as IDeepCopyable).deepCopyRaw(false) as IExpression,
							it.direction
						)
					}
					else
					{
						it
					}
				}
				.map { visit(it, param) }

			result = firstUnionPart.prepareForSelect(param, orderItems)
		}
		else
		{
			// Here ORDER BY items are translated unchanged. Alias references become columns of the
			// projection named param, which exists once prepareForUnion has projected.
			val orderItems = node.orderBy.map { visit(it, param) }

			result = firstUnionPart.prepareForUnion(param, orderItems)

			// For a single part with TOP, prepareForUnion has already ordered and limited it, so
			// no outer ordering is added. In every other case the remaining parts are unioned and
			// the ordering is applied to the combined result.
			if (processedUnionParts.size > 1 || firstUnionPart.top == null)
			{
				// Each later part is paired with the union type at the same index, so unionTypes
				// runs in step with unionParts and its first entry is not read; zip stops at the
				// shorter list.
				for ((unionPart, unionType) in processedUnionParts.drop(1).zip(node.unionTypes.drop(1)))
				{
					// Unions nest to the left: parts p1, p2, p3 give union(union(p1, p2), p3),
					// each union named param. A part whose type is ALL keeps duplicates.
					result = Sources.unionSource(
						param,
						UnionType.ALL == unionType,
						result, unionPart.prepareForUnion(param, orderItems)
					)
				}

				if (orderItems.isNotEmpty())
				{
					result = Sources.orderedSource(result, orderItems)
				}
			}
		}

		// An OFFSET of zero adds no wrapper. FETCH, when present, always limits and is applied on
		// top of the offset.
		node.offset?.let {
			val offsetValue: Int = getIntFromExpression(it)
			if (offsetValue != 0)
			{
				result = Sources.sourceWithOffset(result, offsetValue)
			}
		}
		node.fetch?.let {
			result = Sources.limitedSource(result, getIntFromExpression(it))
		}

		return result
	}

	// Reads an integer from a constant, or from the expression the parameter provider returns for
	// a parameter name. The value must be a BigDecimal, and intValueExact throws
	// ArithmeticException for fractions or values outside Int range: 10 gives 10, while 2.5
	// throws.
	private fun getIntFromExpression(expression: IExpression): Int
	{
		return when (expression)
		{
			is ConstantExpression  -> expression
			is ParameterExpression -> parameterValueProvider.getValue(expression.name)
			else                   -> throw IllegalArgumentException("Unexpected expressions $expression")
		}.value.let {
			(it as BigDecimal).intValueExact()
		}
	}

	override fun visitExpressionSelectListItem(
		node: ExpressionSelectListItem,
		param: SourceIdentifier
	): Pair<SourceIdentifier, SourceExpression>
	{
		// The alias is required; an item without one throws NullPointerException at the !!.
		return SourceIdentifier.sourceName(node.alias!!.toString()) to visit(node.expression, param)
	}

	override fun visitExpressionWithDirection(
		node: ExpressionWithDirection,
		param: SourceIdentifier
	): OrderedSource.OrderBy
	{
		// The sort expression is translated in the same param scope as the select list, and ASC
		// and DESC map directly.
		val expression = visit(node.expression, param)
		return Sources.orderBy(
			expression,
			when (node.direction)
			{
				OrderDirection.ASC  -> OrderedSource.Order.ASC
				OrderDirection.DESC -> OrderedSource.Order.DESC
			}
		)
	}

	fun visit(node: IExpression, param: SourceIdentifier): SourceExpression
	{
		return super.visit(node, param) as SourceExpression
	}

	fun visit(node: CaseExpression.Alternative, param: SourceIdentifier): Pair<SourceExpression, SourceExpression>
	{
		val (predicate, value) = super.visit(node, param) as Pair<*, *>
		return predicate as SourceExpression to value as SourceExpression
	}

	fun visit(node: SelectExpressionFragment, param: SourceIdentifier): Source
	{
		return super.visit(node, param) as Source
	}

	// Returns the predicate without converting it to boolean; visitCaseExpression decides whether
	// the predicate needs toBoolean.
	override fun visitAlternative(
		node: CaseExpression.Alternative,
		param: SourceIdentifier
	): Pair<SourceExpression, SourceExpression>
	{
		return visit(node.predicate, param) to visit(node.value, param)
	}

	// Folds the operands left with the node's single operator, so a AND b AND c becomes and(and(a,
	// b), c). Non-boolean operands are wrapped by toBoolean, and an empty operand list makes
	// reduce throw.
	override fun visitLogicalMultiExpression(node: LogicalMultiExpression, param: SourceIdentifier): BooleanSourceExpression
	{
		return node.operands.asSequence()
			.map { visit(it, param).toBoolean() }
			.reduce { acc, x ->
				when (node.operator)
				{
					LogicalOperator.AND -> SourceExpressions.and(acc, x)
					LogicalOperator.OR  -> SourceExpressions.or(acc, x)
				}
			}
	}

	// Maps each supported built-in function to a DMF expression; anything not listed throws
	// UnsupportedOperationException naming the function. Decimal-to-date-time conversion truncates
	// the operand and adds it as seconds to the minimum G5 date-time, so 90.7 becomes that minimum
	// plus 90 seconds.
	override fun visitFunctionExpression(node: FunctionExpression, param: SourceIdentifier): SourceExpression
	{
		// Several cases follow shared patterns. Date part, day-of-week, day-of-year and string or
		// byte length results are cast to a decimal whose precision is the integer-part length,
		// with scale 0 and the matching DB column type. Date-time construction casts all seven
		// components to Integer. Integer part truncates to 0 digits. Time-zone change applies
		// atTimeZone with the current zone and then with the new zone. The remaining date-time
		// functions run in memory through evaluateDateTimeFunction, keyed by function name.
		return when (node)
		{
			is DbSubstringFunctionExpression -> SourceExpressions.substring(
				visit(node.source, param),
				visit(node.first, param),
				visit(node.length, param)
			)

			is FirstNotNullFunctionExpression -> run {
				// Folds the parameters into nested coalesce calls: (a, b, c) becomes
				// coalesce(coalesce(a, b), c). With no parameters, result stays null and the !!
				// below throws.
				var result: SourceExpression? = null

				node.parameters.forEach {
					result = if (result == null)
					{
						visit(it, param)
					}
					else
					{
						SourceExpressions.coalesce(result!!, visit(it, param))
					}
				}

				result!!
			}

			is IsNullFunctionExpression -> SourceExpressions.coalesce(
				visit(node.parameters[0], param),
				visit(node.parameters[1], param)
			)

			is DateTimeConstructionFunctionExpression -> SourceExpressions.dateTime(
				SourceExpressions.cast(visit(node.year, param), Integer::class.java),
				SourceExpressions.cast(visit(node.month, param), Integer::class.java),
				SourceExpressions.cast(visit(node.day, param), Integer::class.java),
				SourceExpressions.cast(visit(node.hour, param), Integer::class.java),
				SourceExpressions.cast(visit(node.minute, param), Integer::class.java),
				SourceExpressions.cast(visit(node.second, param), Integer::class.java),
				SourceExpressions.cast(visit(node.nano, param), Integer::class.java)
			)

			is DateTimePartFunctionExpression -> SourceExpressions.castNumeric(
				SourceExpressions.dateTimePart(
					visit(node.operand, param),
					node.definition.part.chronoField
				),
				node.definition.part.integerPartLength,
				0,
				conversionsProvider.getDbColumnType(
					typeMap.decimal,
					false,
					null,
					node.definition.part.integerPartLength,
					0,
					null,
					null
				)
			)

			is DateTimeAddFunctionExpression  -> {
				// Passes the chrono field of the definition's part, the amount, then the operand.
				SourceExpressions.dateAdd(
					node.definition.part.chronoField,
					visit(node.amount, param),
					visit(node.operand, param)
				)
			}

			is DateTimeDiffFunctionExpression -> {
				// Passes the definition's chrono field, then the first and second operands in that
				// order.
				SourceExpressions.dateDiff(
					node.definition.chronoField,
					visit(node.firstOperand, param),
					visit(node.secondOperand, param)
				)
			}

			is IntPartFunctionExpression -> SourceExpressions.truncate(
				visit(node.operand, param),
				SourceExpressions.constant(0)
			)

			is TruncFunctionExpression -> SourceExpressions.truncate(
				visit(node.operand, param),
				SourceExpressions.constant(node.digits)
			)

			is RoundFunctionExpression -> SourceExpressions.round(visit(node.operand, param), node.scale)

			is DbDayOfWeekFunctionExpression -> SourceExpressions.castNumeric(
				SourceExpressions.dateTimePart(
					visit(node.operand, param),
					ChronoField.DAY_OF_WEEK
				),
				DecimalTypeDescriptor.INT_LIKE.integerPartLength,
				0,
				conversionsProvider.getDbColumnType(
					typeMap.decimal,
					false,
					null,
					DecimalTypeDescriptor.INT_LIKE.integerPartLength,
					0,
					null,
					null
				)
			)

			is DayOfYearFunctionExpression -> SourceExpressions.castNumeric(
				SourceExpressions.dateTimePart(visit(node.operand, param), ChronoField.DAY_OF_YEAR),
				DecimalTypeDescriptor.INT_LIKE.integerPartLength,
				0,
				conversionsProvider.getDbColumnType(
					typeMap.decimal,
					false,
					null,
					DecimalTypeDescriptor.INT_LIKE.integerPartLength,
					0,
					null,
					null
				)
			)

			is DateTimeToDateFunctionExpression -> SourceExpressions.castToDate(visit(node.operand, param))

			is DateToDateTimeFunctionExpression -> SourceExpressions.castToDateTime(visit(node.operand, param))

			is DateTimeToTimeFunctionExpression -> SourceExpressions.castToTime(visit(node.operand, param))

			is DbChangeTimeZoneFunctionExpression -> SourceExpressions.atTimeZone(
				SourceExpressions.atTimeZone(visit(node.operand, param), visit(node.currentTimeZone, param)),
				visit(node.newTimeZone, param)
			)

			is DbEngDateTimeConvertFunctionExpression -> SourceExpressions.dbEngDateTimeConvert(
				visit(node.operand, param),
				node.description.conversionType,
				DbEngDateTimeConvertFunctionExpression.dbEngDateTimeFractionalPartLength
			)

			is DbEngDecimalToDateTimeFunctionExpression -> SourceExpressions.dateAdd(
				ChronoField.SECOND_OF_MINUTE,
				SourceExpressions.truncate(visit(node.operand, param), SourceExpressions.constant(0)),
				SourceExpressions.constant(G5DateTimeConstraints.MIN_G5_DATETIME)
			)

			is StringLengthFunctionExpression, is ByteSizeFunctionExpression -> SourceExpressions.castNumeric(
				SourceExpressions.length(visit(node.parameters[0], param)),
				DecimalTypeDescriptor.INT_LIKE.integerPartLength,
				0,
				conversionsProvider.getDbColumnType(
					typeMap.decimal,
					false,
					null,
					DecimalTypeDescriptor.INT_LIKE.integerPartLength,
					0,
					null,
					null
				)
			)

			is DateTimeFunctionExpression, is DayOfWeekFunctionExpression, is DateTimePeriodStartFunctionExpression,
			is DateTimePeriodEndFunctionExpression, is DateTimePartChangeFunctionExpression,
			is DateTimeToInstantFunctionExpression, is InstantToDateTimeFunctionExpression -> node.name.let { name ->
				SourceExpressions.sourceFunction(node.parameters.map { visit(it, param) },
					SerializableJavaFunction { evaluateDateTimeFunction(name, it) }, Any::class.java)
			}

			else                             -> throw UnsupportedOperationException(
				"Function ${node.name}"
			)
		}
	}

	// With no check value this is a searched CASE, and each predicate is turned into a boolean.
	// With a check value, each alternative's predicate is a value matched against the check
	// through searchWhen. A missing ELSE is passed as null.
	override fun visitCaseExpression(node: CaseExpression, param: SourceIdentifier): SourceExpression
	{
		val alternatives = node.alternatives.map {
			visit(it, param)
		}
		val elseExpr = node.elseValue?.let {
			visit(it, param)
		}

		val check: IExpression? = node.check

		return if (check == null)
		{
			SourceExpressions.case_(
				alternatives.map { (predicate, value) ->
					SourceExpressions.`when`(predicate.toBoolean(), value)
				},
				elseExpr
			)
		}
		else
		{
			SourceExpressions.case_(
				visit(check, param),
				alternatives.map { (predicate, value) ->
					SourceExpressions.searchWhen(predicate, value)
				},
				elseExpr
			)
		}
	}

	override fun visitLogicalNotExpression(node: LogicalNotExpression, param: SourceIdentifier): BooleanSourceExpression
	{
		return SourceExpressions.not(visit(node.operand, param).toBoolean())
	}

	// The literal goes through the DBMS conversions provider together with the type mirror found
	// for its value; a value whose mirror is not primitive fails the cast.
	override fun visitConstantExpression(node: ConstantExpression, param: SourceIdentifier): SourceExpression
	{
		return conversionsProvider.getConstantSourceExpression(
			getTypeMirror(typeMap, node.value) as PrimitiveTypeMirror,
			node.value
		)
	}

	// A missing table alias throws at the !!, and both names must have an empty namespace because
	// getDbName checks it.
	override fun visitFieldExpression(node: FieldExpression, param: SourceIdentifier): ColumnSourceExpression
	{
		return SourceExpressions.column(
			node.tableAlias!!.getDbName(),
			node.field.getDbName()
		)
	}

	// COUNT returns early, cast to BigDecimal like COUNT(*) below, while the other functions are
	// wrapped as aggregates unchanged. DISTINCT is passed on for AVG, COUNT and SUM and ignored
	// for MAX and MIN.
	override fun visitUnaryAggregateExpression(node: UnaryAggregateExpression, param: SourceIdentifier): SourceExpression
	{
		val visited = visit(node.operand, param)

		val aggregateFunction = when (node.function)
		{
			UnaryAggregateFunction.AVG  -> SourceAggregateFunctions.avg(visited, node.distinct)
			UnaryAggregateFunction.COUNT -> return SourceExpressions.cast(
				SourceExpressions.aggregate(
					SourceAggregateFunctions.count(
						visited,
						node.distinct
					)
				),
				BigDecimal::class.java
			)
			UnaryAggregateFunction.MAX  -> SourceAggregateFunctions.max(visited)
			UnaryAggregateFunction.MIN  -> SourceAggregateFunctions.min(visited)
			UnaryAggregateFunction.SUM  -> SourceAggregateFunctions.sum(visited, node.distinct)
		}

		return SourceExpressions.aggregate(aggregateFunction)
	}

	// COUNT(*) counts rows and is cast to BigDecimal, matching COUNT of an expression.
	override fun visitCountAllExpression(node: CountAllExpression, param: SourceIdentifier): CastSourceExpression
	{
		return SourceExpressions.cast(
			SourceExpressions.aggregate(SourceAggregateFunctions.countRows()),
			BigDecimal::class.java
		)
	}

	override fun visitCompareExpression(node: CompareExpression, param: SourceIdentifier): SourceExpression
	{
		// When the transformer rewrites the comparison and returns non-null, that replacement is
		// translated instead. Otherwise both sides are translated and mapped onto the matching DMF
		// comparison.
		return listParameterValueTransformer.transformCompareList(node)
			?.let { visit(it, param) }
			?: run {
				val first = visit(node.first, param)
				val second = visit(node.second, param)
                when (node.operator) {
                    CompareOperator.LESS_OR_EQ  -> SourceExpressions.lessOrEq(first, second)
                    CompareOperator.LESS  -> SourceExpressions.less(first, second)
                    CompareOperator.EQ  -> SourceExpressions.eq(first, second)
                    CompareOperator.GREATER  -> SourceExpressions.greater(first, second)
                    CompareOperator.GREATER_OR_EQ  -> SourceExpressions.greaterOrEq(first, second)
                    CompareOperator.NOT_EQ  -> SourceExpressions.notEq(first, second)
                }
			}
	}

	override fun visitArithmeticExpression(node: ArithmeticExpression, param: SourceIdentifier): BinarySourceExpression
	{
		val first = visit(node.first, param)
		val second = visit(node.second, param)
        // The five arithmetic operations map one to one onto DMF binary expressions over the
        // already translated operands.
        return when (node.operation) {
            ArithmeticOperation.ADDITION  -> SourceExpressions.add(first, second)
            ArithmeticOperation.MULTIPLICATION  -> SourceExpressions.mul(first, second)
            ArithmeticOperation.SUBTRACTION  -> SourceExpressions.sub(first, second)
            ArithmeticOperation.MODULO  -> SourceExpressions.mod(first, second)
            ArithmeticOperation.DIVISION  -> SourceExpressions.div(first, second)
        }
	}

	override fun visitUnarySignExpression(node: UnarySignExpression, param: SourceIdentifier): UnarySourceExpression
	{
		val operand = visit(node.operand, param)
        return when (node.sign) {
            Sign.PLUS  -> SourceExpressions.plus(operand)
            Sign.MINUS  -> SourceExpressions.minus(operand)
        }
	}

	override fun visitExistsExpression(node: ExistsExpression, param: SourceIdentifier): ExistsSourceExpression
	{
		// The subquery is translated with the same param as the enclosing query.
		return SourceExpressions.exists(visit(node.select, param))
	}

	override fun visitInListExpression(node: InListExpression, param: SourceIdentifier): BooleanSourceExpression
	{
		// The list operand is first rewritten by the transformer, and then each item is
		// translated. Collecting into a set drops items whose translations are equal. NOT IN is
		// built as not over the IN expression.
		val list = listParameterValueTransformer.transformInListOperand(node.list)
			.map { visit(it, param) }
			.toSet()

		val `in`: BooleanSourceExpression =
			SourceExpressions.`in`(visit(node.check, param), list)

		return if (node.not) SourceExpressions.not(`in`) else `in`
	}

	override fun visitInSelectExpression(node: InSelectExpression, param: SourceIdentifier): BooleanSourceExpression
	{
		// NOT IN over a subquery is built as not over the IN expression.
		val `in`: BooleanSourceExpression =
			SourceExpressions.`in`(visit(node.check, param), visit(node.select, param))
		return if (node.not) SourceExpressions.not(`in`) else `in`
	}

	override fun visitIsNullExpression(node: IsNullExpression, param: SourceIdentifier): BooleanSourceExpression
	{
		val operand = visit(node.operand, param)

		// IS NOT NULL maps to notNull rather than to not over isNull.
		return if (node.not) SourceExpressions.notNull(operand) else SourceExpressions.isNull(operand)
	}

	override fun visitLikeExpression(node: LikeExpression, param: SourceIdentifier): BooleanSourceExpression
	{
		val like = SourceExpressions.like(
			visit(node.check, param),
			visit(node.pattern, param),
			visit(node.escape, param)
		)

		return if (node.not) SourceExpressions.not(like) else like
	}

	override fun visitMatchesExpression(node: MatchesExpression, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitSelectExpressionFragment(
		node: SelectExpressionFragment,
		param: SourceIdentifier
	): Source
	{
		return visit(node.select, param)
	}

	// The cast is chosen by target type. A NULL operand becomes an array cast of length 0 with the
	// target's DB column type. Binary and string become array casts with a length, decimal becomes
	// a numeric cast, and integer and long become plain class casts; any other type throws. The
	// descriptor must match the type, or its cast throws ClassCastException.
	override fun visitCastExpression(node: CastExpression, param: SourceIdentifier): SourceExpression
	{
		// An unlimited length is represented as Int.MAX_VALUE.
		fun lengthToInt(length: Length): Int = when (length)
		{
			is Length.Limited -> length.value
			Length.Unlimited  -> Int.MAX_VALUE
		}

		val operand = visit(node.operand, param)
		val descriptor = node.descriptor

		// This check comes before the type checks, so NULL cast to any primitive target type takes
		// this path.
		if (operand is NullSourceExpression)
		{
			val dbColumnType = getDbColumnType(
				conversionsProvider,
				node.type as PrimitiveTypeMirror,
				descriptor
			)
			return SourceExpressions.castArray(operand, 0, false, dbColumnType)
		}
        return when {
            node.type == typeMap.binary -> run {
                // Fixed-size binary is cast with variable length off; string casts below always
                // use variable length.
                val binary = descriptor as BinaryTypeDescriptor
                val length = lengthToInt(binary.length)
                SourceExpressions.castArray(
                    operand,
                    length,
                    !binary.fixed,
                    getDbColumnType(conversionsProvider, typeMap.binary, descriptor)
                )
            }
            node.type == typeMap.decimal -> run {
                val decimal = descriptor as DecimalTypeDescriptor
                // Precision is the total digit count: an integer part of 10 and a fractional part
                // of 2 give castNumeric(operand, 12, 2).
                SourceExpressions.castNumeric(
                    operand,
                    decimal.integerPartLength + decimal.fractionalPartLength,
                    decimal.fractionalPartLength,
                    getDbColumnType(conversionsProvider, typeMap.decimal, descriptor)
                )
            }
            node.type == typeMap.string -> run {
                val string = descriptor as StringTypeDescriptor
                val length = lengthToInt(string.length)
                SourceExpressions.castArray(
                    operand,
                    length,
                    true,
                    getDbColumnType(conversionsProvider, typeMap.string, node.descriptor)
                )
            }
            node.type == typeMap.integer -> run {
                SourceExpressions.cast(operand, Integer::class.java)
            }
            node.type == typeMap.long -> run {
                SourceExpressions.cast(operand, java.lang.Long::class.java)
            }
            else -> throw UnsupportedOperationException()
        }
	}

	override fun visitColumnAliasExpression(node: ColumnAliasExpression, param: SourceIdentifier): ColumnSourceExpression
	{
		// An alias names a column of the projection identified by param, which is the enclosing
		// select's output.
		return SourceExpressions.column(param, SourceIdentifier.sourceName(node.alias.toString()))
	}

	override fun visitConcatenationExpression(node: ConcatenationExpression, param: SourceIdentifier): ConcatSourceExpression
	{
		return SourceExpressions.concat(visit(node.first, param), visit(node.second, param))
	}

	override fun visitDbFieldExpression(node: DbFieldExpression, param: SourceIdentifier): SourceExpression
	{
		// NoSQL fields become precursor column expressions. Other fields become columns of the
		// table alias, with the name resolved by the name terminator.
		if (node.isNoSql)
		{
			return visitNoSqlFieldExpression(node)
		}
		val fieldName = nameTerminator.getFieldDbName(node)

		return SourceExpressions.column(node.tableAlias.toString(), fieldName)
	}

	// Requires slot 0. INSTANT fields are typed as local date-time, every other essence uses the
	// DB type of its value nature, and that type gives the column class.
	private fun visitNoSqlFieldExpression(node: DbFieldExpression): SourceExpression
	{
		require(node.isNoSql)
		require(node.slot == 0)
		val singleType: PrimitiveTypeMirror =
			when (node.essence)
			{
				G5DbFieldEssence.INSTANT ->
					DB_TYPE_MAP.localDateTime
				else                     ->
					DB_TYPE_MAP.get(node.essence.valueNature)
			}
		return SourceExpressions.noSqlColumnPrecursorSourceExpression(
			SourceIdentifier.sourceName(node.tableAlias.toString()),
			Sources.columnNameAndClass(node.field.name.getDbName(), conversionsProvider.getColumnClass(singleType))
		)
	}

	override fun visitParameterExpression(node: ParameterExpression, param: SourceIdentifier): SourceExpression
	{
		// Parameters are replaced by the expression the provider returns for the name, and that
		// expression is translated, so parameter values are inlined into the DMF tree.
		return visit(parameterValueProvider.getValue(node.name), param)
	}

	override fun visitTupleExpression(node: TupleExpression, param: SourceIdentifier): SourceExpression
	{
		TODO("DMF-17 Not implemented yet")
	}

	override fun visitBitwiseAndExpression(node: BitwiseAndExpression, param: SourceIdentifier): Nothing
	{
		todoG5Rt7019()
	}

	override fun visitDbJsonbBuildObjectExpression(
		node: DbJsonbBuildObjectExpression,
		param: SourceIdentifier
	): Any
	{
		todoG5Rt7019()
	}

	override fun visitDbGetJsonbObjectElementExpression(
		node: DbGetJsonbObjectElementExpression,
		param: SourceIdentifier
	): Any
	{
		todoG5Rt7019()
	}

	override fun visitDbConvertExpression(node: DbConvertExpression, param: SourceIdentifier): Any
	{
		todoG5Rt7019()
	}

	override fun visitDbReplicateExpression(node: DbReplicateExpression, param: SourceIdentifier): Any
	{
		todoG5Rt7019()
	}

	override fun visitDbNCharExpression(node: DbNCharExpression, param: SourceIdentifier): Any
	{
		todoG5Rt7019()
	}

	override fun visitDbArbitraryFunction(
		node: DbArbitraryFunctionExpression,
		param: SourceIdentifier
	): Any
	{
		todoG5Rt7019()
	}

	private fun todoG5Rt7019(): Nothing
	{
		TODO("G5RT-7019 Not yet implemented")
	}

	// Data-changing and DDL statements, asterisk items and the other node kinds that throw below
	// have no DMF form in this translator.
	override fun visitInsertSelectStatement(node: InsertSelectStatement, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitInsertValuesStatement(node: InsertValuesStatement, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitExpressionInsertValue(node: ExpressionInsertValue, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitDeleteStatement(node: DeleteStatement, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitUpdateStatement(node: UpdateStatement, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitSetExpressionsFieldValue(node: SetExpressionsFieldValue, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitDropStatement(node: DropStatement, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitAsteriskSelectListItem(node: AsteriskSelectListItem, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitSetDefaultFieldValue(node: SetDefaultFieldValue, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitNameExpression(node: NameExpression, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitRefsExpression(node: RefsExpression, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitBatch(node: Batch, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitNamedValueExpression(node: NamedValueExpression, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitBetweenExpression(node: BetweenExpression, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitDefaultInsertValue(node: DefaultInsertValue, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitAttributeExpression(node: AttributeExpression, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitColumnNumberExpression(node: ColumnNumberExpression, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitStructureExpression(node: StructureExpression, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitStructureFieldExpression(node: StructureFieldExpression, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitIsDistinctFromExpression(node: IsDistinctFromExpression, param: SourceIdentifier): SourceExpression
	{
		val first = visit(node.first, param)
		val second = visit(node.second, param)

		// Built from basic predicates, not distinct means both sides are non-null and equal, or
		// both are null. If first is null and second is 5, not distinct is false, so IS DISTINCT
		// FROM is true.
		val notDistinctExpression = SourceExpressions.or(
			SourceExpressions.and(
				SourceExpressions.and(
					SourceExpressions.notNull(first),
					SourceExpressions.notNull(second)
				),
				SourceExpressions.eq(first, second)
			),
			SourceExpressions.and(
				SourceExpressions.isNull(first),
				SourceExpressions.isNull(second)
			)
		)
		// node.not selects IS NOT DISTINCT FROM, which returns the not-distinct expression without
		// wrapping.
		return (if (node.not) notDistinctExpression else SourceExpressions.not(notDistinctExpression))
	}

	override fun visitFieldTypeDescription(node: FieldTypeDescription, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitRegularFieldDescription(node: RegularFieldDescription, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitExpressionFieldDescription(node: ExpressionFieldDescription, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitIdentityFieldDescription(node: IdentityFieldDescription, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitCreateTempTableStatement(node: CreateTempTableStatement, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitTruncateStatement(node: TruncateStatement, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitCreateIndexStatement(node: CreateIndexStatement, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitDbPackExpression(
		node: DbPackExpression,
		param: SourceIdentifier
	): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitDbExtractExpression(
		node: DbExtractExpression,
		param: SourceIdentifier
	): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitPackComponentDescription(
		node: PackComponentDescription,
		param: SourceIdentifier
	): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun visitVirtualTableParameter(node: VirtualTableParameter, param: SourceIdentifier): Nothing
	{
		throw UnsupportedOperationException()
	}

	override fun <TData : Any> visitDataNode(node: DataNode<TData>, param: SourceIdentifier): Any
	{
		throw UnsupportedOperationException()
	}

	override fun visitLiteralParameterExpression(node: LiteralParameterExpression, param: SourceIdentifier): Any
	{
		throw UnsupportedOperationException()
	}

	// Type restriction and type removal wrappers do not change the DMF expression; only their
	// operand is translated.
	override fun visitRestrictedTypesExpression(
		node: RestrictedTypesExpression,
		param: SourceIdentifier
	): SourceExpression
	{
		return visit(node.operand, param)
	}

	override fun visitRemoveTypesExpression(
		node: RemoveTypesExpression,
		param: SourceIdentifier
	): SourceExpression
	{
		return visit(node.operand, param)
	}

	// Boolean expressions pass through, and any other expression is wrapped in castToBool. This is
	// used for WHERE, HAVING, join conditions, logical operands and searched CASE predicates.
	private fun SourceExpression.toBoolean(): BooleanSourceExpression
	{
		return (this as? BooleanSourceExpression)
			?: SourceExpressions.castToBool(this)
	}

	override fun visitExternalExpression(node: ExternalExpression, param: SourceIdentifier): Any
	{
		// The wrapped expression is translated in place of the wrapper.
		return visit(node.externalExpression, param)
	}

	override fun visitExternalSubExpressionValue(node: ExternalSubExpressionValue, param: SourceIdentifier): Any
	{
		throw UnsupportedOperationException()
	}

	override fun visitExternalSubExpressionSlice(node: ExternalSubExpressionSlice, param: SourceIdentifier): Any
	{
		// The named sub-expression must be sliced, or this throws IllegalStateException. The slot
		// must have an entry, and that entry must hold an expression for the node's essence. The
		// chosen expression is then translated like any other.
		val sliceExpression = (externalSubExpressions[node.name] as? ExternalSubExpression.Sliced
			?: throw IllegalStateException("Bad subExpression ${node.name}"))
			.expressionsInEssences[node.slot]!!.getValue(node.essence)
		return visit(sliceExpression, param)
	}

	override fun visitComposeExpression(node: ComposeExpression, param: SourceIdentifier): Any
	{
		// The result type, ignoring null, must be exactly one primitive type: a result of {null,
		// decimal} gives decimal, while two non-null types make single() throw. The function is
		// wrapped to be serializable and applied to the translated operand.
		val singleType =
			node.resultType.types.asSequence()
				.filterNot { d -> d == typeMap.null_ }
				.single()
		require(singleType is PrimitiveTypeMirror)

		return SourceExpressions.compose(
			visit(node.operand, param),
			SerializableJavaFunctionSingleArgument(node.function),
			conversionsProvider.getColumnClass(singleType)
		)
	}

	override fun visitDbArbitraryDmfFunctionExpression(
		node: DbArbitraryDmfFunctionExpression,
		param: SourceIdentifier
	): FunctionSourceExpression
	{
		// Applies the same single-type rule as visitComposeExpression. Every argument is
		// translated, and the function receives them as a list through SerializableJavaFunction.
		val singleType =
			node.resultType.types.asSequence()
				.filterNot { d -> d == typeMap.null_ }
				.single()
		require(singleType is PrimitiveTypeMirror)

		return SourceExpressions.sourceFunction(
			node.arguments.map { visit(it, param) },
			SerializableJavaFunction(node.function),
			conversionsProvider.getColumnClass(singleType)
		)
	}

	override fun visitDbAssertExpression(node: DbAssertExpression, param: SourceIdentifier): AssertSourceExpression
	{
		// The predicate is always passed through castToBool, even when already boolean, and the
		// message becomes a constant expression.
		return SourceExpressions.assert_(
			SourceExpressions.castToBool(visit(node.predicate, param)),
			SourceExpressions.constant(node.message)
		)
	}

	override fun visitDbGuardedValueExpression(node: DbGuardedValueExpression, param: SourceIdentifier): Any
	{
		// The condition is cast to boolean as in visitDbAssertExpression, and the message becomes
		// a constant; the value is translated in the same scope.
		return SourceExpressions.guardedValue(
			SourceExpressions.castToBool(visit(node.condition, param)),
			SourceExpressions.constant(node.message),
			visit(node.value, param)
		)
	}

	// Holds a translated union part before its final wrapping: the filtered or grouped source, the
	// select columns, and the DISTINCT flag and TOP count still to apply.
	data class UnionPartResult(
		val source: Source,
		val orderedColumns: OrderedColumns<SourceExpression>,
		val distinct:Boolean,
		val top: Int?
	)
	{
		/**
		 * Used for a single-part select, in this order: sort, then project under sourceName, then
		 * DISTINCT, then TOP. Sorting comes first and is expressed over the source's columns
		 * before projection, which is why visitSelectStatement replaces alias items.
		 */
		fun prepareForSelect(sourceName: SourceIdentifier, orderByFromSelect: List<OrderedSource.OrderBy>): Source
		{
			var result = source
			if (orderByFromSelect.isNotEmpty())
			{
				result = Sources.orderedSource(source, orderByFromSelect)
			}
			result = Sources.projectionSource(sourceName, result, orderedColumns)
			if (distinct)
			{
				result = Sources.distinctSource(result)
			}
			if (top != null)
			{
				result = Sources.limitedSource(result, top)
			}
			return result
		}

		/**
		 * Used for union parts and for a single part whose ORDER BY names no alias. It projects,
		 * then applies DISTINCT, and adds ordering and the limit only when TOP is set, so that TOP
		 * picks rows in the requested order. Without TOP, the caller orders the combined result.
		 */
		fun prepareForUnion(sourceName: SourceIdentifier, orderByFromSelect: List<OrderedSource.OrderBy>): Source
		{
			var result: Source = Sources.projectionSource(sourceName, source, orderedColumns)

			if (distinct)
			{
				result = Sources.distinctSource(result)
			}

			if (top != null)
			{
				if (orderByFromSelect.isNotEmpty())
				{
					result = Sources.orderedSource(result, orderByFromSelect)
				}
				result = Sources.limitedSource(result, top)
			}

			return result
		}


	}

	companion object
	{
		// Builds a translator backed by DbTypeMirrorRegistry; unlike createContext, it creates no
		// processor.
		fun createTranslator(
			conversionsProvider: IDBMSSpecificConversionsProvider,
			viewMappingProvider: IViewMappingProvider,
			parameterValueProvider: IParameterValueProvider,
			externalSubExpressions: Map<ShortName, ExternalSubExpression>,
			isTempTableDbName: (name: String) -> Boolean,
			externalConnectionsManager: IExternalConnectionsManager
		): DmfSourceTranslator
		{
			return DmfSourceTranslator(conversionsProvider,
									   viewMappingProvider,
									   externalConnectionsManager,
									   externalSubExpressions,
									   isTempTableDbName,
									   DbTypeMirrorRegistry,
									   parameterValueProvider)
		}

		// Builds a translator and a source processor together. The processor maps the default SQL
		// source id to sqlExecutor, each custom connection to a delegate over its source
		// connection, and each NoSQL connection to an in-memory processor.
		fun createContext(
			collator: Collator,
			conversionsProvider: IDBMSSpecificConversionsProvider,
			viewMappingProvider: IViewMappingProvider,
			parameterValueProvider: IParameterValueProvider,
			externalSubExpressions: Map<ShortName, ExternalSubExpression>,
			isTempTableDbName: (name: String) -> Boolean,
			externalConnectionsManager: IExternalConnectionsManager,
			sqlExecutor: ISqlExecutor,
			fullOptimizationForDmfSource: Boolean
		): SourceContext
		{
			val sourceTranslator = DmfSourceTranslator(
				conversionsProvider,
				viewMappingProvider,
				externalConnectionsManager,
				externalSubExpressions,
				isTempTableDbName,
				DbTypeMirrorRegistry,
				parameterValueProvider
			)

			// The connections are kept as a lazy sequence and filtered twice, once for custom
			// connections and once for NoSQL ones.
			val allExternalConnections = externalConnectionsManager.getAllConnectionsWithId()
				.asSequence()
				.map { (_, connection) -> connection }

			val sourceProcessor = SourceProcessorFactory().create(
				createSourceSettings(collator, fullOptimizationForDmfSource),
				mapOf(
					SqlSourceId.defaultId() to sqlExecutor
				),
				allExternalConnections
					.filterIsInstance<CustomExternalConnection>()
					.map { connection ->
						connection.id to SourceProcessorDelegate.forJava(connection.customConnection.sourceConnection)
					}
					.toMap(),
				allExternalConnections
					.filterIsInstance<NoSqlExternalConnection>()
					.map { connection ->
						connection.id to SourceProcessorDelegate.forJava(
							object : NoSqlSourceJavaProcessorAbstr()
							{
								override fun process(noSql: QueryNoSql)
									: QueriableArrayImpl<NoSqlStoreDocument>
								{
									// Each query loads all of the store's data. With no conditions
									// every document is returned; otherwise the conditions become
									// a predicate and documents are filtered in memory before
									// being wrapped as DMF documents.
									val allData = connection.noSqlStore.allData
									val result = if (noSql.getConditions().isEmpty())
									{
										allData.toList()
									}
									else
									{
										val predicate = noSql.toNoSqlPredicate()
										allData.filter(predicate)
									}
									return QueriableArrayImpl.fromList(
										result.map(Sources::document)
									)
								}
							}
						)
					}
					.toMap(),
				null,
			)

			return SourceContext(sourceTranslator, sourceProcessor)
		}

		private fun createSourceSettings(
			collator: Collator,
			fullOptimizationForDmfSource: Boolean
		): ISourceSettings
		{
			// The settings carry the collator and the optimization flag, and list
			// AtTimeZoneSourceExpression as prohibited SQL; visitFunctionExpression builds such
			// expressions for time-zone changes.
			val builder = SourceSettings.builder()
			builder.setCollator(collator)
			builder.setFullOptimization(fullOptimizationForDmfSource)
			builder.setProhibitedSql(ImmutableSet.of(AtTimeZoneSourceExpression::class.java))

			return builder.build()
		}
	}
}
