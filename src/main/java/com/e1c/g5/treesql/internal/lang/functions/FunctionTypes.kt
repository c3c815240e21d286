package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.unionTypeDomains

/** The type of the parameter [index] of [node]. */
fun IFunctionTypeComputationDependencies.parameterType(node: FunctionExpression, index: Int = 0): TypeMirrorDomain =
    typeCalculator.getExpressionType(typeSystemContext, node.parameters[index])

/** A domain of [type] with [descriptor], nullable where a parameter of [node] may be NULL. */
fun IFunctionTypeComputationDependencies.resultType(
    node: FunctionExpression,
    type: TypeMirror,
    descriptor: TypeDescriptor? = null
): TypeMirrorDomain =
    TypeMirrorDomain.create(typeMap, node.parameters.indices.any { parameterType(node, it).isNullable }, type, descriptor)

/** A whole number of at most [digits] digits, nullable where a parameter of [node] is. */
fun IFunctionTypeComputationDependencies.integerResult(node: FunctionExpression, digits: Int): TypeMirrorDomain =
    resultType(node, typeMap.decimal, DecimalTypeDescriptor.create(digits, 0))

/**
 * The date, time or date-time type of the first parameter of [node] that has one (date-time when none has), nullable
 * where a parameter is.
 */
fun IFunctionTypeComputationDependencies.temporalResult(node: FunctionExpression): TypeMirrorDomain {
    // Only these three natures count as temporal; any other type of a parameter is passed over.
    val temporal = setOf(PrimitiveTypeNature.LocalDate, PrimitiveTypeNature.LocalTime, PrimitiveTypeNature.LocalDateTime)
    // The search goes through the parameters in order and through every type of each domain.
    // Example: parameters (NULL, date) give date, and (number, number) give date-time.
    val type = node.parameters.indices.asSequence().flatMap { parameterType(node, it).types }
        .firstOrNull { it is PrimitiveTypeMirror && it.nature in temporal } ?: typeMap.localDateTime
    return resultType(node, type)
}

/** A decimal of the integer digits of the first parameter of [node] and at most [fraction] fractional digits, plus [extraDigits] integer digits. */
fun IFunctionTypeComputationDependencies.decimalResult(node: FunctionExpression, extraDigits: Int, fraction: Int): TypeMirrorDomain {
    // A negative fraction keeps no fractional digits.
    val kept = maxOf(fraction, 0)
    // A first parameter that is not decimal is treated as 38 digits in all. Example: fraction 2
    // gives 36 integer and 2 fractional digits.
    val operand = parameterType(node).decimalDescriptor() ?: DecimalTypeDescriptor(38 - kept, kept)
    // Fractional digits are never more than the operand has. Example: operand (10, 4), fraction 2
    // and extraDigits 1 give (11, 2).
    val fractionalPartLength = minOf(operand.fractionalPartLength, kept)
    return resultType(node, typeMap.decimal, DecimalTypeDescriptor(operand.integerPartLength + extraDigits, fractionalPartLength))
}

/** The types of the first parameter of [node] that is not NULL: NULL only where every parameter may be NULL. */
fun IFunctionTypeComputationDependencies.firstNotNullType(node: FunctionExpression): TypeMirrorDomain {
    // The union covers the types of all parameters, since any one of them may turn out to be the
    // first that is not NULL.
    val domains = node.parameters.indices.map { parameterType(node, it) }
    val union = unionTypeDomains(domains)
    // When every parameter may be NULL the result may be NULL too, so the union is returned with
    // its NULL type kept.
    if (domains.all { it.isNullable }) return union
    // Dropping the NULL type makes the result not nullable; the remaining types keep their
    // descriptors from the union.
    val types = union.types - typeMap.null_
    return TypeMirrorDomain(types, types.mapNotNull { type -> union.typeDescriptor(type)?.let { type to it } }.toMap())
}
