package com.e1c.g5.treesql.execution

/**
 * Provides methods for working with [ITreeSqlTempTablesScope].
 */
interface ITreeSqlConnectionTempTablesManager {
	/**
	 * Create new instance of [ITreeSqlTempTablesScope].
	 *
	 * @param includedScopes scopes, where [ITreeSqlTempTablesScope] should exists.
	 * @see ITreeSqlTempTablesScope
	 */
	fun createTempTablesScope(vararg includedScopes: ITreeSqlTempTablesScope): ITreeSqlTempTablesScope
}
