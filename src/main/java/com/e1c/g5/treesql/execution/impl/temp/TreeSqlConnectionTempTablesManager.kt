/*
 * Opens a temp tables scope on one connection: included scopes that are already closed are left
 * out, and the open ones are checked for a shared temp table name. Only then does the internal
 * manager issue the new scope's id, which is wrapped with the open included scopes in a
 * TreeSqlTempTablesScope.
 */
package com.e1c.g5.treesql.execution.impl.temp

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.TreeSqlExecutionException
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager
import com.e1c.g5.treesql.execution.ITreeSqlTempTablesScope
import com.e1c.g5.treesql.execution.impl.IMessageList

/** Менеджер привязан к 1 соединению. */
class TreeSqlConnectionTempTablesManager(
    private val managerInternal: TreeSqlTempTablesManagerInternal,
) : ITreeSqlConnectionTempTablesManager {
    override fun createTempTablesScope(vararg includedScopes: ITreeSqlTempTablesScope): ITreeSqlTempTablesScope {
        val notClosedIncludedScopes = includedScopes
            .filterNot { it.isClosed() }
            .toList()

        // A name counted twice throws before any id is spent, for example T present in two
        // included scopes, or any name of a scope passed twice.
        notClosedIncludedScopes
            .asSequence()
            .flatMap { managerInternal.getScopeViews(it.scopeId).keys.asSequence() }
            .groupBy { it }
            .filter { it.value.size > 1 }
            .keys
            .firstOrNull()
            ?.also {
                throw TreeSqlExecutionException(
                    true,
                    IMessageList.messages.duplicate_temp_table_name_in_included_temp_table_scopes(it)
                )
            }

        val ownId = managerInternal.createScope(notClosedIncludedScopes.map { it.scopeId })

        return TreeSqlTempTablesScope(
            tempTablesManagerInternal = managerInternal,
            scopeId = ownId,
            includedScopes = notClosedIncludedScopes,
        )
    }
}
