package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.treesql.customsource.IValueBasedSourceServices
import com.e1c.g5.treesql.parameters.EmptyHostParameterContainer
import com.e1c.g5.treesql.parameters.IHostParameterContainer
import com.e1c.g5rt.types.utils.INamespaceContext

/**
 * Executes queries and DML operators of the SQL-like language embedded in G5 given as text.
 */
interface ITreeSqlTextExecutor {

    /**
     * Executes a query given as text.
     *
     * @param query the text of the query
     * @param namespaceContext the context of a type systems namespace
     * @param ownerContext an optional owner context of the operation
     * @return implementation of [ITreeSqlRowSet]
     */
    fun executeQuery(
        query: String,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
    ): ITreeSqlRowSet

    /**
     * Executes a query given as text.
     *
     * @param query the text of the query
     * @param hostParameterValues values of host parameters
     * @param namespaceContext the context of a type systems namespace
     * @param ownerContext an optional owner context of the operation
     * @return implementation of [ITreeSqlRowSet]
     */
    fun executeQuery(
        query: String,
        hostParameterValues: IHostParameterContainer,
        namespaceContext: INamespaceContext,
        ownerContext: OwnerContext?,
    ): ITreeSqlRowSet

    /**
     * Executes DML operator.
     *
     * @param operator the text of the DML operator
     * @return a number of affected rows
     */
    fun executeDml(operator: String): Int

    /**
     * Executes DML operator.
     *
     * @param operator the text of the DML operator
     * @param hostParameterValues values of host parameters
     * @return a number of affected rows
     */
    fun executeDml(
        operator: String,
        hostParameterValues: IHostParameterContainer,
    ): Int

    /**
     * Executes an arbitrary query written by a user.
     *
     * @param query The text of the query in the SQL-like language
     * @param hostParameterValues The values of host parameters
     * @param namespaceContext The context of a type systems namespace. By default it's [UserNamespaceContext]
     * @param ownerContext An optional owner context of the operation
     * @return The resulting row set [ITreeSqlRowSet]
     */
    fun executeArbitraryUserQuery(
        query: String,
        hostParameterValues: IHostParameterContainer = EmptyHostParameterContainer,
        namespaceContext: INamespaceContext = UserNamespaceContext,
        ownerContext: OwnerContext? = null,
    ): ITreeSqlRowSet

    /**
     * Executes an arbitrary query written by a user.
     *
     * @param tempTablesScope The temp tables scope for the execution of the query
     * @param query The text of the query in the SQL-like language
     * @param hostParameterValues The values of host parameters
     * @param namespaceContext The context of a type systems namespace. By default it's [UserNamespaceContext]
     * @param ownerContext An optional owner context of the operation
     * @param valueBasedSourceServices Optional services for value based sources
     * @param isolateBatch A flag that tells us to not return any additional batch sets. By default its value is false.
     * @return The resulting row set [ITreeSqlRowSet]
     */
    fun executeArbitraryUserQuery(
        tempTablesScope: ITreeSqlTempTablesScope?,
        query: String,
        hostParameterValues: IHostParameterContainer = EmptyHostParameterContainer,
        namespaceContext: INamespaceContext = UserNamespaceContext,
        ownerContext: OwnerContext? = null,
        valueBasedSourceServices: IValueBasedSourceServices? = null,
        isolateBatch: Boolean = false,
    ): ITreeSqlRowSet
}
