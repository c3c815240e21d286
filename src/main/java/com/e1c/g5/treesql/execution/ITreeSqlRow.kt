package com.e1c.g5.treesql.execution

/**
 * TreeSQL result row, accessible by index, short name and string.
 */
interface ITreeSqlRow : ITreeSqlRowIndexAccess, ITreeSqlRowShortNameAccess, ITreeSqlRowStringAccess
