package com.e1c.g5.datalayer.mapping.g5specific.typemapping

import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverter
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature

/**
 * Converts the values of each primitive type between their TreeSQL and DB forms.
 */
object G5ValueDbConverterProvider : IValueDbConverterProvider {
    override fun getConverter(nature: PrimitiveTypeNature): IValueDbConverter<Any> =
        TODO("issue 5: value converters of the primitive types")
}
