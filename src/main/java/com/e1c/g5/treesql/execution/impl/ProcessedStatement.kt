package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.DerivativeParameter
import com.e1c.g5.treesql.ExternalSubExpression
import com.e1c.g5.treesql.ParameterCachingBound
import com.e1c.g5.treesql.ValueValidatorBinding
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.execution.ColumnInfo
import com.e1c.g5.treesql.execution.impl.caching.ViewProjection
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ParameterSlice
import com.e1c.g5.treesql.lang.execution.ColumnMapping
import com.e1c.g5.treesql.lang.execution.ViewOperation

import java.util.SortedMap
import java.util.SortedSet
import java.util.TreeMap
import java.util.TreeSet

/**
 * Описание обработанного выражения.
 */
sealed class ProcessedStatement {
    /**
     * Выражение синтаксического дерева.
     */
    abstract val statement: IStatement

    /**
     * Информация об используемых параметрах.
     */
    abstract val parametersInfo: Parameters

    /**
     * Выражение отбора.
     */
    abstract val externalSubExpressions: Map<ShortName, ExternalSubExpression>

    /**
     * Признак того является ли данное синтаксическое дерево запросом источника СКД.
     */
    abstract val forDmfSource: Boolean

    /**
     * Сведения о кэшировании запроса.
     */
    abstract val cachingInfo: Caching

    /**
     * Запрос на выборку данных через ключевое слово SELECT.
     *
     * @property columns Колонки возвращаемой таблицы значений.
     */
    data class Select(
        override val statement: SelectStatement,
        val columns: List<ColumnInfo>,
        val mappings: List<ColumnMapping>,
        override val forDmfSource: Boolean,
        override val parametersInfo: Parameters,
        override val externalSubExpressions: Map<ShortName, ExternalSubExpression>,
        override val cachingInfo: Caching
    ) : ProcessedStatement()

    /**
     * Запрос на создание временной таблицы.
     */
    data class CreateTempTable(
        override val statement: CreateTempTableStatement,
        val view: ITempTableView,
        val fieldsMapping: Map<ShortName, FieldMapping>,
        override val forDmfSource: Boolean,
        override val parametersInfo: Parameters,
        override val cachingInfo: Caching
    ) : ProcessedStatement() {
        /**
         * Temporary table creation never carries external sub-expressions, so this is always
         * empty. Because it is not a constructor parameter, it takes no part in equals, hashCode
         * or copy.
         */
        override val externalSubExpressions: Map<ShortName, ExternalSubExpression>
            get() = emptyMap()
    }

    /**
     * Иная инструкция, не возвращающая таблицу значений.
     */
    data class Other(
        override val statement: IStatement,
        override val forDmfSource: Boolean,
        override val parametersInfo: Parameters,
        override val externalSubExpressions: Map<ShortName, ExternalSubExpression>,
        override val cachingInfo: Caching
    ) : ProcessedStatement()

    /**
     * Информация об используемых запросом параметрах.
     *
     * @property slicedParameters Параметры, поддерживающие фильтрацию.
     * @property derivativeParameters Производные параметры с учетом конвертации.
     */
    data class Parameters(
        val slicedParameters: Map<ShortName, ParameterSlice>,
        val derivativeParameters: Map<ShortName, DerivativeParameter>,
        val valueValidatorBindings: List<ValueValidatorBinding>
    ) {
        companion object {
            /**
             * A shared instance for statements that use no parameters: two empty maps and an empty
             * validator list.
             */
            val EMPTY = Parameters(emptyMap(), emptyMap(), listOf())
        }
    }

    /**
     * Описание задействованных запросом полей для кэширования.
     *
     * @property requiredRights Используемые сущности с минимально подходящим правом.
     * @property transientSourceProjections Временные таблицы и временные источники в разрезе
     * используемых для них проекционных представлений.
     * @property usedReadRights Используемые права на чтение.
     * @property parameterBounds Связи между требуемыми параметрами запроса.
     * @property attributeResolveParameters Множество параметров, использующихся в IN(parameter).
     */
    data class Caching(
        val requiredRights: Map<LongName, Set<ViewOperation>>,
        val transientSourceProjections: Map<LongName, ViewProjection>,
        val usedReadRights: Set<LongName>,
        val parameterBounds: Map<ShortName, ParameterCachingBound>,
        val attributeResolveParameters: Set<ShortName>
    ) {
        /**
         * These checks enforce sorted collections at construction, so iteration over these members
         * follows key order. Passing a plain map or set, such as one from mapOf or setOf, throws
         * IllegalArgumentException here.
         */
        init {
            // For example, a TreeMap passes this check, but a LinkedHashMap with the same entries
            // fails it.
            require(requiredRights is SortedMap)
            require(transientSourceProjections is SortedMap)
            require(usedReadRights is SortedSet)
            // parameterBounds is not checked, so any Map implementation is accepted for it.
            require(attributeResolveParameters is SortedSet)
        }

        companion object {
            /**
             * The four checked members are built as TreeMap and TreeSet so that this instance
             * passes the init checks. parameterBounds uses mapOf because it is not checked. A
             * single instance is shared by every statement that has no caching data.
             */
            val EMPTY = Caching(
                TreeMap(),
                TreeMap(),
                TreeSet(),
                mapOf(),
                TreeSet()
            )
        }
    }
}
