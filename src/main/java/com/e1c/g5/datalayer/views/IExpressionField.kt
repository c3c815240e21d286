package com.e1c.g5.datalayer.views

/**
 * A field computed by an expression over the other fields of its view.
 */
interface IExpressionField : IField {
    /**
     * The TreeSQL text of the expression.
     */
    val expressionText: String
}
