package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

/**
 * Creates the slicers that split domain expressions into expressions over DB columns.
 */
interface IExpressionSlicerFactory
