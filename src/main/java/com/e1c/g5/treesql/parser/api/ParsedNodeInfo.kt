package com.e1c.g5.treesql.parser.api

import com.e1c.g5.treesql.ast.IQueryNode

/**
 * A parsed node together with what the parser learnt about its text.
 *
 * @property node the parsed node
 * @property hasParameters whether the text refers to parameters (`&name`)
 */
data class ParsedNodeInfo<T : IQueryNode>(val node: T, val hasParameters: Boolean)
