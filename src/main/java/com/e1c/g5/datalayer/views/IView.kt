package com.e1c.g5.datalayer.views

/**
 * A view: a source of rows with named, typed fields that queries select from.
 */
interface IView {
    /**
     * The fields, in order.
     */
    val fields: List<IField>
}
