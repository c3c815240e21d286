package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain

/**
 * Information about a column.
 */
data class ColumnInfo(
    val name: ShortName,
    val typeDomain: TypeDomain
)
