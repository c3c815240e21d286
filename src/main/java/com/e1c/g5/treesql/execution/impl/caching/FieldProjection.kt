/*
 * Stores a comparable snapshot of a field's name, localized name, type domain, expression text,
 * default value and identity flag. A snapshot made from a view field takes expression, default and
 * identity only from the matching field subtypes and leaves them null or false otherwise.
 * Value-based source fields never have those extras. Multiple fields are rejected when creating a
 * snapshot and never match one.
 */
package com.e1c.g5.treesql.execution.impl.caching

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.DefaultFieldValue
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IIdentityField
import com.e1c.g5.datalayer.views.IMultipleField
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.treesql.customsource.ValueBasedSourceField

data class FieldProjection(
    val name: ShortName,
    val nameRu: ShortName,
    val typeDomain: TypeDomain,
    val expression: String?,
    val defaultValue: DefaultFieldValue?,
    val isIdentity: Boolean
) {
    companion object {
        fun create(field: IField): FieldProjection {
            // A multiple field throws IllegalArgumentException here, which matches the false that
            // matches gives for such fields.
            require(field !is IMultipleField)
            return FieldProjection(
                field.name,
                field.nameRu,
                field.typeDomain,
                (field as? IExpressionField)?.expressionText,
                (field as? ITableField)?.defaultValue,
                field is IIdentityField
            )
        }

        fun create(field: ValueBasedSourceField): FieldProjection {
            return FieldProjection(
                field.name,
                field.nameRu,
                field.type,
                null,
                null,
                false
            )
        }
    }

    /**
     * Compares each property the way create derives it, so for any non-multiple field f,
     * create(f).matches(f) is true, and a change in any one property makes it false.
     */
    fun matches(field: IField): Boolean {
        if (field is IMultipleField) return false
        if (name != field.name) return false
        if (nameRu != field.nameRu) return false
        if (typeDomain != field.typeDomain) return false
        if (expression != (field as? IExpressionField)?.expressionText) return false
        if (defaultValue != (field as? ITableField)?.defaultValue) return false
        if (isIdentity != (field is IIdentityField)) return false
        return true
    }

    // Hashes by name only; equality still compares all properties.
    override fun hashCode(): Int = name.hashCode()
}
