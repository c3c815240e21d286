package com.e1c.g5.treesql.parser.api

import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.IQueryNode

/**
 * Parses TreeSQL text into an AST.
 */
interface ITreeSqlParser {
    /**
     * Parses a text of one or more statements.
     *
     * @throws com.e1c.g5.datalayer.misc.TreeSqlValidationException if the text is not valid TreeSQL
     */
    fun parseBatch(text: String): ParseResult<Batch>
}

/**
 * The result of parsing a text.
 *
 * @property nodeInfo the parsed node with what the parser learnt about the text
 */
class ParseResult<T : IQueryNode>(val nodeInfo: ParsedNodeInfo<T>)
