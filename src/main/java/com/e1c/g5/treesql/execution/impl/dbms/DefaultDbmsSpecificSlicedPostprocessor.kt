/*
 * Default sliced postprocessor. It builds a tuple transformer from the type calculator and sliced
 * parameters, and sets all five base flags to false.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer

internal object DefaultDbmsSpecificSlicedPostprocessor : SlicedPostprocessorBase({
    TupleExpressionTransformer(
        it.typeCalculator,
        it.slicedParameters
    )
}, false, false, false, false, false)
