/*
 * Every operation of the temp-tables manager throws UnsupportedOperationException here, so no
 * scope or temp table can be created, queried or changed through this object. The interface's
 * createTempTable overload that takes a bare create statement delegates to the overridden
 * three-argument version, so it throws too.
 */
package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer

object EmptyTreeSqlTempTablesManagerInternal : ITreeSqlTempTablesManagerInternal {
    /**
     * The expression bodies `= throw` infer the return type Nothing, which satisfies each
     * interface return type.
     */
    override fun createScope(includedScopes: List<Int>) = throw UnsupportedOperationException()
    override fun closeScope(id: Int) = throw UnsupportedOperationException()
    override fun isScopeClosed(id: Int) = throw UnsupportedOperationException()
    override fun createTempTable(
        scopeId: Int,
        command: TempTableCreationCommand,
        parameterContainer: ParameterMetaContainer
    ) = throw UnsupportedOperationException()

    override fun createTempTableIndex(scopeId: Int, createIndex: CreateIndexStatement) =
        throw UnsupportedOperationException()
    override fun dropTempTable(scopeId: Int, tableName: LongName) = throw UnsupportedOperationException()
    override fun truncateTempTable(scopeId: Int, tableName: LongName) = throw UnsupportedOperationException()
    override fun wasTableCreatedInCurrentTransaction(scopeId: Int, tableName: LongName) =
        throw UnsupportedOperationException()
    override fun getScopeViews(id: Int) = throw UnsupportedOperationException()
    override fun getScopeMappings(id: Int) = throw UnsupportedOperationException()
    /**
     * Here the Boolean return type is written out, while the other members rely on the Nothing
     * inference.
     */
    override fun isTempTableDbName(dbTableName: String): Boolean = throw UnsupportedOperationException()
}
