/*
 * Source variant whose tuple transformer is built from each dependency set's type calculator and
 * sliced parameters.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer

internal object PostgreSqlSpecificSlicedPostprocessorForSource : PostgreSqlSpecificSlicedPostprocessorBase({
    TupleExpressionTransformer(it.typeCalculator, it.slicedParameters)
})
