package com.e1c.g5.treesql.internal.lang.schema

/**
 * Supplies the expressions of the computed (expression) fields of views.
 */
interface IFieldExpressionProvider
