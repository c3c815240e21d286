package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITableView

/**
 * A table view a caller defines by its [name] and the data of its fields, in order.
 */
class TableView(override val name: LongName, fields: List<FieldData>) : ITableView {
    /**
     * toField gets this view while it is being built: name is set, fields is not yet.
     */
    override val fields: List<IField> = fields.map { it.toField(this) }

    override fun toString(): String = name.fullName
}
