package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.typemirrors.TypeMirror

/**
 * How one column of a TreeSQL result is read from the columns of a DB row.
 */
data class ColumnMapping(
    /** The types the column's values can have. */
    val types: Set<TypeMirror>,
    /** For each slot of the value, the DB column of each essence stored in it. */
    val columnSlots: List<Map<IDbFieldEssence, DbColumn>>
)
