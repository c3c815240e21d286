package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.common.DatabaseType
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.MatchesExpression

/**
 * DBMS-specific sliced (i.e. in-memory) query postprocessor for queries sent to h2 specifically as strings
 *
 * Rewrites LIKE expressions into regular expression matches.
 */
internal object H2SpecificSlicedPostprocessorForSql : H2SpecificSlicedPostprocessorBase(null) {
	/**
	 * For SQL strings sent to h2, each LIKE node becomes a regular expression match generated for
	 * the H2 dialect.
	 */
	override fun processLikeExpression(
		dependencies: ISlicedPostprocessorDependencies,
		node: LikeExpression
	): MatchesExpression = generateMatchedFromLike(dependencies, DatabaseType.H2, node)
}
