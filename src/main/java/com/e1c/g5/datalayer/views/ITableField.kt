package com.e1c.g5.datalayer.views

/**
 * A field stored in a column of a table view.
 */
interface ITableField : IField {
    /**
     * The value the field gets when an insert gives none, or `null` when there is no default.
     */
    val defaultValue: DefaultFieldValue?
}
