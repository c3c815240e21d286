package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * An item of a FROM list: a named table, a subquery or a join of two items.
 */
interface IFromListItem : IQueryNode
