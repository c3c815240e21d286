package com.e1c.g5.treesql.lang.transformation.compound

/**
 * Splits expressions over the views of an external connection into the parts its source can evaluate.
 */
interface IExternalExpressionSlicer
