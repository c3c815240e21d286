package com.e1c.g5.treesql.ast

/**
 * Describes a kind of AST node (for example, one function or one operator); nodes of the same kind share one
 * description, so the description tells node kinds apart and carries what is common to them.
 */
interface IQueryNodeDescription
