package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer

/**
 * DBMS-specific sliced (i.e. in-memory) query postprocessor for queries sent to h2 through the DMF source
 *
 * Rewrites tuple comparisons into sliced forms.
 */
internal object H2SpecificSlicedPostprocessorForSource : H2SpecificSlicedPostprocessorBase({
	/**
	 * The base class receives this factory, which builds a fresh transformer from the type
	 * calculator and sliced parameters of the dependencies it is given.
	 */
	TupleExpressionTransformer(
		it.typeCalculator,
		it.slicedParameters
	)
})
