package com.e1c.g5.treesql.execution

/**
 * Runs queries, text and AST versions.
 */
interface ITreeSqlExecutor : ITreeSqlAstExecutor, ITreeSqlTextExecutor, ITreeSqlApiExecutor, ITreeSqlExecutorUtils
