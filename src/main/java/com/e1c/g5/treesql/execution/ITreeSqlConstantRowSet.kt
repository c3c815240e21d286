package com.e1c.g5.treesql.execution

/**
 * TreeSQL constant row set interface.
 */
interface ITreeSqlConstantRowSet : ITreeSqlRowSet
