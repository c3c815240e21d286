package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.NameTranslatorWithUniquenessControl
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement

/** @see ITreeSqlTempTablesManagerInternal.createScope */
internal class TempTablesScope(
    /** @see ITreeSqlTempTablesManagerInternal.createScope */
    val id: Int,
    val includedScopes: List<Int>,
) {
    /**
     * A scope id is never negative and a scope never includes itself; the included ids must be
     * non-negative too.
     */
    init {
        require(id >= 0)
        require(!includedScopes.contains(id))
        require(includedScopes.all { it >= 0 })
    }

    /**
     * Linked maps keep registration order, so iterating views, mappings and creation statements
     * follows the order tables were registered.
     */
    private val viewsData: MutableMap<LongName, ITempTableView> = LinkedHashMap()
    private val mappingsData: MutableMap<LongName, ViewMapping> = LinkedHashMap()
    private val mappingsByDbTableNameData: MutableMap<String, ViewMapping> = LinkedHashMap()
    private val creationStatementsData: MutableMap<LongName, CreateTempTableStatement> = LinkedHashMap()
    private val indexCreationStatementsData: MutableMap<LongName, CreateIndexStatement> = LinkedHashMap()
    private val nameTranslator = NameTranslatorWithUniquenessControl()
    private val usedNames: MutableSet<LongName> = LinkedHashSet()

    val views: Map<LongName, ITempTableView> get() = viewsData
    val mappings: Map<LongName, ViewMapping> get() = mappingsData
    val mappingsByDbTableName: Map<String, ViewMapping> get() = mappingsByDbTableNameData

    /**
     * Команды создания таблиц.
     * В стейтментах указаны имена физических таблиц, а не синтаксические.
     */
    val creationStatements: Map<LongName, CreateTempTableStatement> get() = creationStatementsData

    /**
     * Команды создания индексов.
     * В стейтментах указаны имена физических таблиц и индексов, а не синтаксические.
     */
    val indexCreationStatements: Map<LongName, CreateIndexStatement> get() = indexCreationStatementsData

    var closed = false

    /**
     * Регистрация временной таблицы в области.
     * Имя таблицы и имя её таблицы в БД не должны быть уже зарегистрированы.
     */
    fun registerTempTable(
        view: ITempTableView,
        mapping: ViewMapping,
        creationStatement: CreateTempTableStatement,
    ) {
        require(!views.containsKey(view.name))
        require(!mappingsByDbTableName.containsKey(mapping.tableName))

        viewsData[view.name] = view
        mappingsData[view.name] = mapping
        mappingsByDbTableNameData[mapping.tableName] = mapping
        creationStatementsData[view.name] = creationStatement
    }

    /**
     * Удаление регистрации временной таблицы вместе с её командами создания.
     * Таблица должна быть зарегистрирована.
     */
    fun unregisterTempTable(name: LongName) {
        require(views.containsKey(name))

        // Read the DB table name before removing the mapping, because the by-DB-name index is
        // keyed by it.
        val dbTableName = mappings.getValue(name).tableName

        viewsData.remove(name)
        mappingsData.remove(name)
        mappingsByDbTableNameData.remove(dbTableName)
        creationStatementsData.remove(name)
        // Removing an absent index command does nothing, so tables without an index unregister the
        // same way.
        indexCreationStatementsData.remove(name)
    }

    /**
     * Присвоение конкретной таблице команды создания индекса.
     * Для каждой таблицы команда задаётся не более одного раза.
     */
    fun setTempTableIndexCreationCommand(name: LongName, statement: CreateIndexStatement) {
        // A second index command for the same table fails instead of replacing the first.
        require(!indexCreationStatementsData.containsKey(name))
        indexCreationStatementsData[name] = statement
    }

    /** Проверка наличия команды создания индекса для конкретной таблицы */
    fun doesTempTableHasIndex(name: LongName): Boolean {

        return indexCreationStatements.containsKey(name)
    }

    /**
     * Подбирает ещё не использованное имя таблицы в БД:
     * к переведённому имени добавляются номер области и номер поколения,
     * поколение увеличивается, пока имя занято.
     */
    fun getNewTempTableDbName(sourceName: LongName): String {
        // When the translated name is taken, the generation grows: with id 3, "X_s3_g1" taken
        // gives "X_s3_g2".
        val desiredName = nameTranslator.translate(sourceName, "TempTable")
        var currentGeneration = 1
        var currentName = getCurrentName(desiredName, currentGeneration)

        while (currentName in usedNames) {
            currentName = getCurrentName(desiredName, ++currentGeneration)
        }

        // Used names are only ever added here and are not released on unregister, so a later table
        // never reuses an earlier DB name in this scope.
        usedNames.add(currentName)
        return currentName.namePlain
    }

    fun isUsedDbName(name: LongName): Boolean = name in usedNames

    /** Имя таблицы в БД для заданного поколения. */
    private fun getCurrentName(desiredName: String, currentGeneration: Int): LongName {
        // The scope id in the name keeps names from different scopes apart even when their
        // generation counters match.
        val name = "${desiredName}_s${id}_g$currentGeneration"
        return LongName.unqualified(name)
    }
}
