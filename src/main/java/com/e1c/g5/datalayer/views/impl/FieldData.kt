package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.DefaultFieldValue
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.IView

/**
 * The definition of a field from which a field of a new view (e.g. a temporary table) is made.
 *
 * @property name the name of the field
 * @property nameRu the Russian name of the field
 * @property typeDomain the types the field's values may have
 */
open class FieldData(val name: ShortName, val nameRu: ShortName, val typeDomain: TypeDomain) {
    /**
     * Makes the field of [view] this data defines: a table field without a default value.
     */
    open fun toField(view: IView): IField = PlainTableField(name, nameRu, typeDomain)

    /**
     * Equality is by name, nameRu and typeDomain only; the view passed to toField is not kept.
     */
    private data class PlainTableField(
        override val name: ShortName,
        override val nameRu: ShortName,
        override val typeDomain: TypeDomain
    ) : ITableField {
        // A field made from plain FieldData never has a default value.
        override val defaultValue: DefaultFieldValue?
            get() = null
    }
}
