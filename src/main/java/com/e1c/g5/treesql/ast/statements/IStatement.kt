package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * A statement of a batch: a query, a DML or a temp-table DDL statement.
 */
interface IStatement : IQueryNode
