package com.e1c.g5.datalayer.mapping.typemapping

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature

/**
 * Gives the DB converter of each primitive type.
 */
interface IValueDbConverterProvider {
    /**
     * The converter of values of the given [nature].
     */
    fun getConverter(nature: PrimitiveTypeNature): IValueDbConverter<Any>
}
