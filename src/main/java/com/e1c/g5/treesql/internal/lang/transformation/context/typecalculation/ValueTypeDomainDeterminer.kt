package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain

/**
 * Finds the type of a value, with the smallest type descriptor that holds it.
 */
object ValueTypeDomainDeterminer {
    /**
     * The type domain of [value] in [typeMap]: its type and the descriptor of that value (a string's length, a
     * decimal's digits, ...).
     */
    fun inferTypeDomain(typeMap: PrimitiveTypeMap, value: Any): TypeMirrorDomain {
        TODO("issue 6: type domain of a value")
    }
}
