package com.e1c.g5.treesql.execution.impl.temp

/**
 * Описывает стратегию взаимодействия с временными таблицами для разных СУБД.
 */
internal enum class TempTableStrategy(
		override val truncateMethod: TruncateMethod,
		override val manualRollbackDdl: Boolean,
		override val createIndexInTransactionSupported: Boolean,
		override val rowSetFromTempTableStrategy: RowSetFromTempTableStrategy): ITempTableStrategy {
	/**
	 * Each entry sets how tables are truncated, whether DDL needs manual rollback, whether an
	 * index may be created inside a transaction, and how row sets are read.
	 */
	MS_SQL_SERVER(
			TruncateMethod.TRUNCATE,
			false,
			true,
			RowSetFromTempTableStrategy.USUAL),
	POSTGRESQL(
			TruncateMethod.TRUNCATE,
			false,
			true,
			RowSetFromTempTableStrategy.DETACH_IN_TRANSACTION),
	SQLITE(
			TruncateMethod.DELETE,
			false,
			true, // С индексом, как в MS SQL
			RowSetFromTempTableStrategy.DETACH_ALWAYS),
	DBENG8(
			TruncateMethod.RECREATE,
			false,
			true, // С индексом, как в MS SQL
			RowSetFromTempTableStrategy.USUAL),
	/**
	 * Only H2 needs manual DDL rollback and cannot create an index inside a transaction.
	 */
	H2(
			TruncateMethod.DELETE,
			true,
			false,
			RowSetFromTempTableStrategy.USUAL);
}
