package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.common.DatabaseType
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.SingleValueTransformer
import com.e1c.g5.treesql.SingleValueTransformingDerivativeParameter
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.LikePatternFragment
import com.e1c.g5.treesql.ast.expressions.check.LikePatternSource
import com.e1c.g5.treesql.ast.expressions.check.MatchesExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.expressions.withType
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.applyTransformationToExternalExpression

// Regex metacharacters that must be escaped when copied from LIKE pattern text
private val NEED_ESCAPE_CHARS = setOf('.', '+', '*', '?', '\\', '[', ']', '^', '$', '|', '(', ')', '-', '{', '}')

/**
 * Turns a list of LIKE pattern fragments into an anchored regex string, used for literal patterns,
 * derived parameters and external expressions alike.
 */
class RegexFromLikePatternGenerator(private val databaseType: DatabaseType) : SingleValueTransformer() {

    override fun transform(value: Any?): String {
        check(value is List<*>)
        // Only the first element is type-checked; the unchecked cast below relies on the rest
        // being fragments too. An empty fragment list gives "^$", matching only the empty string.
        check(value.isEmpty() || value[0] is LikePatternFragment)
        @Suppress("UNCHECKED_CAST")
        value as List<LikePatternFragment>
        val resultPattern = StringBuilder()
        when (databaseType) {
            DatabaseType.H2 -> {
                // H2 gets inline case-insensitive and Unicode-case flags in front, so matching
                // ignores case, Unicode letters included.
                resultPattern.append(H2_CASE_INSENSITIVITY_FLAGS)
            }
            DatabaseType.MS_SQL_SERVER,
            DatabaseType.ORACLE_DATABASE,
            DatabaseType.SQLITE,
            DatabaseType.DBENG8,
            DatabaseType.IBM_DB2 -> {
                // These dialects cannot take a generated regex; the exception is thrown on the
                // first pattern.
                throw UnsupportedOperationException("Unsupported in regex generator database $databaseType")
            }
            else -> {}
        }
        // Anchors at both ends make the regex match the whole value, as LIKE does, rather than any
        // substring.
        resultPattern.append('^')
        for (fragment in value) {
            when (fragment) {
                // "%" in LIKE becomes ".*" and "_" becomes "."; for example, fragments [Literal
                // "a.b", AnyChars] give "^a\.b.*$".
                LikePatternFragment.AnyChars -> resultPattern.append(".*")
                LikePatternFragment.OneChar -> resultPattern.append('.')
                is LikePatternFragment.Literal -> appendLiteral(resultPattern, fragment)
                is LikePatternFragment.Enumeration -> appendEnumeration(resultPattern, fragment)
            }
        }
        resultPattern.append('$')
        return resultPattern.toString()

    }

    private fun appendEnumeration(builder: StringBuilder, fragment: LikePatternFragment.Enumeration) {
        builder.append('[')
        // A leading "^" inside the brackets negates the class, giving a "none of these chars"
        // match.
        if (fragment.excluding) {
            builder.append('^')
        }
        // Escaping inside the class keeps "-", "]" and "^" from being read as range, end or
        // negation.
        appendEscaped(builder, fragment.chars)
        builder.append(']')
    }

    private fun appendLiteral(builder: StringBuilder, fragment: LikePatternFragment.Literal) {
        appendEscaped(builder, fragment.data)
    }

    // Each regex metacharacter gets a backslash so pattern text matches itself; for example "1+1"
    // becomes "1\+1".
    private fun appendEscaped(builder: StringBuilder, string: String) {
        for (charAt in string) {
            if (charAt in NEED_ESCAPE_CHARS) {
                builder.append('\\')
            }
            builder.append(charAt)
        }
    }

    // Equality and hash depend only on databaseType, so two generators for the same dialect count
    // as the same transformer.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RegexFromLikePatternGenerator

        if (databaseType != other.databaseType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + databaseType.hashCode()
        return result
    }
}

private const val H2_CASE_INSENSITIVITY_FLAGS = "(?i)(?u)"

internal fun generateMatchedFromLike(
        dependencies: ISlicedPostprocessorDependencies,
        databaseType: DatabaseType,
        node: LikeExpression
) : MatchesExpression {
    // A LIKE node must already have its pattern split into fragments before it reaches this point.
    val lookupFragments = checkNotNull(node.patternFragments)
    val transformer = RegexFromLikePatternGenerator(databaseType)
    val checkType = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.check)
    // The pattern source decides how the regex reaches the database: a new derived parameter, an
    // inline constant, or a transformation of an external expression.
    val pattern: IExpression = when(lookupFragments) {
        is LikePatternSource.DerivativeParameter -> {
            // The regex is computed from the outer parameter value at bind time, so it is
            // registered as a derived parameter that wraps this transformer.
            val newParameterDescription = SingleValueTransformingDerivativeParameter(
                    ParameterExpression(lookupFragments.name, outer = true),
                    transformer
            )
            val newSlicedDerivativeParameterName = dependencies.derivativeParameterContainer
                    .registerParameter(newParameterDescription)

            val parameterExpression = ParameterExpression(newSlicedDerivativeParameterName, outer = true)
            val typedNewExpression = parameterExpression.withType(
                    TypeMirrorDomain.create(
                            dependencies.typeMap,
                            dependencies.typeMap.string,
                            StringTypeDescriptor.create(Length.Unlimited, checkType.stringDescriptor()!!.caseSensitive)
                    )
            ) as ParameterExpression
            ParameterExpression(
                    dependencies.slicingFacade.getSlicedParameterName(
                            derivativeParameter = typedNewExpression,
                            sliceMatchIndex = 0,
                            dbTypeName = dependencies.typesMapping.getMapping(PrimitiveTypeNature.String).essence,
                    )
            )
        }
        is LikePatternSource.Inline -> {
            ConstantExpression.Description.stringConst(transformer.transform(lookupFragments.fragments))
        }

        is LikePatternSource.ExternalExpression -> {
            applyTransformationToExternalExpression(lookupFragments.expression, transformer)
        }
    }
    return MatchesExpression(
            check = node.check.withoutParent(),
            pattern = pattern,
            inverted = node.not,
    )
}
