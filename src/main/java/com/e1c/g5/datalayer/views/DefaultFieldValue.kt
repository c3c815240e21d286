package com.e1c.g5.datalayer.views

/**
 * The default value of a table field.
 *
 * @property value the value in base form
 */
data class DefaultFieldValue(val value: Any?)
