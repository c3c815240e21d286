/*
 * Rewrites query expression trees during DBMS postprocessing. It adds explicit casts so that UNION
 * columns, CASE branches and function arguments match their computed result type. It also replaces
 * FIRST-NOT-NULL with nested ISNULL calls and replaces IS DISTINCT FROM with equality and null
 * checks. The casting path reads the type calculator, type map and parameter bound container from
 * the shared ISlicedPostprocessorDependencies. While casting, it registers a TYPE_DESCRIPTION
 * caching bound for every domain parameter the expression depends on, resolving sliced and
 * derivative parameters down to plain domain names.
 */
package com.e1c.g5.treesql.execution.impl.dbms

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ExpressionDerivativeParameter
import com.e1c.g5.treesql.ParameterCachingBound
import com.e1c.g5.treesql.SingleValueTransformingDerivativeParameter
import com.e1c.g5.treesql.ValuePairTransformingDerivativeParameter
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.internal.lang.transformation.notNullablePredicate
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ValueParameterSlice
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.getSelectItemTypeDomain
import com.e1c.g5.treesql.lang.functions.FirstNotNullFunctionExpression
import com.e1c.g5.treesql.lang.functions.IsNullFunctionExpression

/**
 * For each column, the type domain is computed across all union parts, and each part's column
 * expression is replaced by a cast wherever addCastToUnionExpression returns one. String-typed
 * columns are never cast here because processStrings keeps its false default. Every select item
 * must be an ExpressionSelectListItem, or the cast to it throws.
 */
fun addCastToUnionSelectLists(dependencies: ISlicedPostprocessorDependencies, select: SelectStatement) {
    // A single part has no other parts to reconcile its column types with.
    if (select.unionParts.size == 1)
        return

    // Columns are counted from the first part, so every other part needs at least as many select
    // items, or indexing fails.
    for (columnIndex in 0 until select.unionParts[0].selectList.size) {
        val selectItemTypeDomain = getSelectItemTypeDomain(
            dependencies.typeSystemContext, dependencies.typeCalculator, select, columnIndex
        )
        for (part in select.unionParts) {
            val selectAlias = part.selectList[columnIndex] as ExpressionSelectListItem
            selectAlias.expression =
                addCastToUnionExpression(dependencies, selectItemTypeDomain, selectAlias.expression) ?: continue
        }
    }
}


/**
 * The type of the whole CASE is the target for every THEN value and for the ELSE value. A CASE
 * without ELSE is left without one.
 */
fun addCastToCaseParts(dependencies: ISlicedPostprocessorDependencies, node: CaseExpression) {
    val resultTypeDomain = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node)
    node.alternatives.forEach {
        it.value = addCastToUnionExpression(dependencies, resultTypeDomain, it.value) ?: return@forEach
    }
    node.elseValue?.let { elseValue ->
        addCastToUnionExpression(dependencies, resultTypeDomain, elseValue)?.let { node.elseValue = it }
    }
}


/**
 * processStrings lets the caller also cast string-typed parameters to the function's result type,
 * which the UNION and CASE paths never do.
 */
fun addCastToFunctionParameters(
    dependencies: ISlicedPostprocessorDependencies,
    node: FunctionExpression,
    processStrings: Boolean
) {
    val resultTypeDomain = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node)
    for (parameterIndex in node.parameters.indices) {
        addCastToUnionExpression(dependencies, resultTypeDomain, node.parameters[parameterIndex], processStrings)
            ?.let { node.parameters[parameterIndex] = it }
    }
}


// Folds the parameters pairwise into nested ISNULL calls until a single expression remains
fun transformFirstNotNullToIsNull(node: FirstNotNullFunctionExpression): IExpression {
    // Parameters are detached from the original node so they can become children of the new ISNULL
    // nodes. Example with a,b,c,d,e: the first round gives ISNULL(a,b), ISNULL(c,d), e; the second
    // gives ISNULL(ISNULL(a,b),ISNULL(c,d)), e; the third gives one ISNULL of those two, keeping
    // left-to-right priority.
    val firstNotNullParameters = node.parameters.map { it.withoutParent() }.toMutableList()
    while (firstNotNullParameters.size > 1) {
        val nextParameters = ArrayList<IExpression>()
        val lastIndex = if (firstNotNullParameters.size % 2 == 0) firstNotNullParameters.lastIndex
        else firstNotNullParameters.lastIndex - 1
        for (i in 0..lastIndex step 2) {
            nextParameters.add(
                IsNullFunctionExpression(
                    firstNotNullParameters[i],
                    firstNotNullParameters[i + 1]
                )
            )
        }
        if (lastIndex != firstNotNullParameters.lastIndex) {
            nextParameters.add(firstNotNullParameters.last())
        }
        firstNotNullParameters.clear()
        firstNotNullParameters.addAll(nextParameters)
    }
    // With no parameters the loop never runs and single() throws. A single parameter is returned
    // unchanged.
    return firstNotNullParameters.single()
}


/**
 * Returns the replacement cast, or null when the caller should keep the original expression.
 */
private fun addCastToUnionExpression(
    dependencies: ISlicedPostprocessorDependencies,
    resultTypeDomain: TypeMirrorDomain,
    expression: IExpression,
    processStrings: Boolean = false
): IExpression? {
    val typeMap = dependencies.typeMap
    val typeCalculator = dependencies.typeCalculator

    // If the result domain has more than one non-null type, there is no single cast target, so
    // nothing is cast.
    val resultType = (resultTypeDomain.typeSet - typeMap.null_).singleOrNull() ?: return null

    if (!processStrings && resultType == typeMap.string) return null

    val resultDescriptor = resultTypeDomain.typeDescriptor(resultType)
    val expressionTypeDomain = typeCalculator.getExpressionType(dependencies.typeSystemContext, expression)
    // A domain whose only type is NULL falls back to that type, which is how a bare NULL
    // expression is detected below.
    val expressionType = (expressionTypeDomain.typeSet - typeMap.null_).singleOrNull()
        ?: expressionTypeDomain.types.single()

    // Only decimal and string targets are cast, plus any expression typed only as NULL. For
    // example, with a boolean target, a NULL-literal part gets a cast while boolean parts return
    // null here.
    if (resultType != typeMap.decimal && resultType != typeMap.string && expressionType != typeMap.null_)
        return null

    expression.nodeSequence().filterIsInstance<ParameterExpression>().forEach { parameterExpression ->
        extractDomainParameters(dependencies, parameterExpression).forEach {
            dependencies.parameterBoundContainer.registerBound(it, ParameterCachingBound.TYPE_DESCRIPTION)
        }
    }

    if (expressionType == resultType && expressionTypeDomain.typeDescriptor(resultType) == resultDescriptor)
        return null

    // The expression is detached so the cast can become its parent.
    return CastExpression(
        expression.withoutParent(), resultType, resultDescriptor
    )
}

fun extractDomainParameters(
    dependencies: ISlicedPostprocessorDependencies,
    node: ParameterExpression
): Sequence<ShortName> =
    sequence {
        check(!node.derivative)

        // This parameter name is from the unified expression's domain
        val sliceParameter = dependencies.slicedParameters.getValue(node.name)

        check(sliceParameter is ValueParameterSlice)

        extractDomainParameters(dependencies, sliceParameter.domainName, sliceParameter.derivative)
    }

/**
 * Plain names are yielded directly. Derivative names are expanded through their source expression,
 * value or value pair until plain names remain, and other derivative kinds yield nothing. The same
 * name may be yielded more than once.
 */
private suspend fun SequenceScope<ShortName>.extractDomainParameters(
    dependencies: ISlicedPostprocessorDependencies,
    name: ShortName,
    derivative: Boolean
) {
    if (derivative) {
        when (val derivativeParameter = dependencies.derivativeParameterContainer.parameters.getValue(name)) {
            is ExpressionDerivativeParameter -> {
                extractDomainParameters(dependencies, derivativeParameter.expression)
            }
            is SingleValueTransformingDerivativeParameter -> {
                extractDomainParameters(dependencies, derivativeParameter.value)
            }
            is ValuePairTransformingDerivativeParameter -> {
                extractDomainParameters(dependencies, derivativeParameter.first)
                extractDomainParameters(dependencies, derivativeParameter.second)
            }
            else -> {
            }
        }
    } else {
        yield(name)
    }
}

private suspend fun SequenceScope<ShortName>.extractDomainParameters(
    dependencies: ISlicedPostprocessorDependencies,
    node: IExpression
) {
    // Covers every parameter node in the subtree, nested ones included.
    node.nodeSequence().filterIsInstance<ParameterExpression>().forEach { parameterExpression ->
        extractDomainParameters(dependencies, parameterExpression.name, parameterExpression.derivative)
    }
}

internal fun transformIsDistinctFrom(
    dependencies: ISlicedPostprocessorDependencies,
    node: IsDistinctFromExpression
): IExpression {
    // The detached originals go into the equality, while the null checks get deep copies, so no
    // node is placed at two points in the new tree.
    val eq = CompareExpression(CompareOperator.EQ, node.first.withoutParent(), node.second.withoutParent(), true)
    val isNullFirst = IsNullExpression(node.first.deepCopyRaw(true), false)
    val isNullSecond = IsNullExpression(node.second.deepCopyRaw(true), false)
    val eqWithBothNulls = LogicalMultiExpression.Description.create(LogicalOperator.AND, isNullFirst, isNullSecond)
    // This is true when the operands are equal or both NULL, that is, when they are not distinct.
    val innerExpression = LogicalMultiExpression.Description.create(LogicalOperator.OR, eq, eqWithBothNulls)
    // Because the inner expression means "not distinct", the node's not flag is passed inverted.
    return notNullablePredicate(
        dependencies.typeCalculator, dependencies.typeSystemContext, innerExpression, !node.not
    )
}
