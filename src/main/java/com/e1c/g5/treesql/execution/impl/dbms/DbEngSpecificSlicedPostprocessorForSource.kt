/*
 * Singleton postprocessor whose tuple transformer is built for each dependencies object and sends
 * every expression it transforms back through this object's processExpression with those
 * dependencies.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.treesql.lang.transformation.tuple.TupleExpressionTransformer

internal object DbEngSpecificSlicedPostprocessorForSource : DbEngSpecificSlicedPostprocessorBase(
	{ dependencies ->
		TupleExpressionTransformer(
			dependencies.typeCalculator,
			dependencies.slicedParameters,
			transformer = { expression ->
				DbEngSpecificSlicedPostprocessorForSource.processExpression(dependencies, expression)
			}
		)
	}
)
