package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * An item of a select list: an expression with its alias, or an asterisk.
 */
interface ISelectListItem : IQueryNode
