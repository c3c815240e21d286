package com.e1c.g5.datalayer.mapping

import com.e1c.g5.datalayer.misc.ShortName

/**
 * The DB table of a view and the DB columns of its fields.
 *
 * @property tableName name of the DB table
 * @property fieldsMapping columns of each field, by field name
 */
data class ViewMapping(val tableName: String, val fieldsMapping: Map<ShortName, FieldMapping>) {
    /**
     * The columns of the field [name]; throws [NoSuchElementException] when the view has no such
     * field.
     */
    fun getFieldMapping(name: ShortName): FieldMapping =
        fieldsMapping[name] ?: throw NoSuchElementException("No mapping of field $name in table $tableName")
}
