package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.treesql.lang.TreeSqlDbFacility

/**
 * Creates the slicers that cut expressions into the DB columns of their values.
 */
class ExpressionSlicerFactory(val context: TreeSqlDbFacility.Context) : IExpressionSlicerFactory
