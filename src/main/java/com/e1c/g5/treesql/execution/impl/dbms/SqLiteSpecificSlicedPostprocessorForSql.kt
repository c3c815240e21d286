/*
 * Hands the base SQLite sliced postprocessor a factory building a TupleExpressionTransformer from
 * the dependencies' type calculator and sliced parameters.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer

internal object SqLiteSpecificSlicedPostprocessorForSql: SqLiteSpecificSlicedPostprocessorBase({ dependencies ->
    TupleExpressionTransformer(
        dependencies.typeCalculator,
        dependencies.slicedParameters,
        true
    )
})
