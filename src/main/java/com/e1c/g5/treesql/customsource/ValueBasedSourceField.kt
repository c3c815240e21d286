package com.e1c.g5.treesql.customsource

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain

/**
 * A field of a value-based source.
 *
 * @property name English name
 * @property nameRu Russian name
 * @property type the types of the field's values
 */
data class ValueBasedSourceField(
    val name: ShortName,
    val nameRu: ShortName,
    val type: TypeDomain
)
