package com.e1c.g5.datalayer.views

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain

/**
 * A field of a view.
 */
interface IField {
    /**
     * The name of the field.
     */
    val name: ShortName

    /**
     * The Russian name of the field.
     */
    val nameRu: ShortName

    /**
     * The types the field's values may have.
     */
    val typeDomain: TypeDomain
}
