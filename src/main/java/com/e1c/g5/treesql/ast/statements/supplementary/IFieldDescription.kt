package com.e1c.g5.treesql.ast.statements.supplementary

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode

/**
 * A field of CREATE TEMP TABLE: a regular, an expression or an identity field.
 */
interface IFieldDescription : IQueryNode {
    /**
     * The name of the field.
     */
    val name: ShortName
}
