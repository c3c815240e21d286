/*
 * SQLite postprocessor for DMF sources; it expands tuple comparisons using the dependencies' type
 * calculator and sliced parameters.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer

internal object SqLiteSpecificSlicedPostprocessorForSource : SqLiteSpecificSlicedPostprocessorBase(
    tupleExpressionTransformer = { TupleExpressionTransformer(it.typeCalculator, it.slicedParameters) }
)
