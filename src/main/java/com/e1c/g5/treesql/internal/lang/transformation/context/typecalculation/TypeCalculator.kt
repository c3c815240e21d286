/*
 * Computes the type domain of each expression of a statement, meaning its possible types with
 * their descriptors, and memoizes it per expression node in the facility's expression type cache.
 * getExpressionType is the single entry point: it looks in the cache and otherwise calls compute.
 * The local helpers of compute ask for operand types through getExpressionType again, so a subtree
 * is typed bottom-up and each node once per cache. Field types come from the context's field
 * bindings or from a sub-query field, and a missing descriptor is filled with a default. Literals
 * and unions use the helpers of this package, and specific functions type themselves through a
 * callback holding this calculator.
 */
package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5.treesql.ast.expressions.*
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.check.*
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbArbitraryFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ComposeExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbArbitraryDmfFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.SubQueryField
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.createValidationException

/** The most digits a decimal computed by a statement keeps. */
private const val MAX_DECIMAL_LENGTH = 38

/**
 * Computes the types of the expressions of a bound (or sliced) statement and keeps them in the facility's cache.
 */
class TypeCalculator(private val context: TreeSqlDomainFacility.Context) : ITypeCalculator {
    /**
     * Read through the context on each access rather than stored, so it follows the facility's
     * registry.
     */
    private val registry get() = context.facility.typeMirrorRegistry

    /**
     * The expression node itself is the cache key, so a second request for the same node returns
     * the stored domain; the recursive operand requests made by compute also land here.
     */
    override fun getExpressionType(typeSystemContext: ITypeSystemContext, expression: IExpression): TypeMirrorDomain =
        context.facility.expressionTypeCache.getOrPut(expression) { compute(typeSystemContext, expression) }

    /** The types of the values of [field]. */
    fun getFieldType(field: IField): TypeMirrorDomain =
        if (field is SubQueryField) field.mirrorDomain else TypeDomainUtils.translateTypeDomain(registry, field.typeDomain).let { d ->
            TypeMirrorDomain(d.types, d.types.mapNotNull { t -> (d.typeDescriptor(t) ?: defaultDescriptor(t))?.let { t to it } }.toMap())
        }

    /** The host types of [domain], with [extra] added. */
    fun hostDomain(domain: TypeMirrorDomain, extra: IG5Type? = null): TypeDomain = TypeDomain(
        domain.types.map { registry.getHostType(it) }.toSet() + listOfNotNull(extra),
        domain.types.mapNotNull { t -> domain.typeDescriptor(t)?.let { registry.getHostType(t) to it } }.toMap()
    )

    /**
     * Fills in a descriptor for a field type that has none: 28 integer and 10 fractional digits
     * for a decimal, unlimited case-insensitive length for a string, unlimited length for binary;
     * other natures and non-primitive types get null and are left out of the descriptor map by
     * getFieldType.
     */
    private fun defaultDescriptor(type: TypeMirror): TypeDescriptor? = when ((type as? PrimitiveTypeMirror)?.nature) {
        PrimitiveTypeNature.Decimal -> DecimalTypeDescriptor.create(28, 10)
        PrimitiveTypeNature.String -> StringTypeDescriptor.create(Length.Unlimited, false)
        PrimitiveTypeNature.Binary -> BinaryTypeDescriptor(Length.Unlimited, false)
        else -> null
    }

    /**
     * Dispatches on the expression kind; a kind not listed, such as a column alias or column
     * number reference, ends in a validation exception naming its class.
     */
    private fun compute(ctx: ITypeSystemContext, e: IExpression): TypeMirrorDomain {
        val map = ctx.typeMap
        fun type(x: IExpression) = getExpressionType(ctx, x)
        // An operand is nullable if its domain admits NULL; null arguments are skipped, so
        // optional operands can be passed directly.
        fun nullable(vararg xs: IExpression?) = xs.any { it != null && type(it).isNullable }
        // With no operands the boolean is not nullable, as for IS NULL, EXISTS and IS DISTINCT
        // FROM, which yield true or false even on NULL input.
        fun bool(vararg xs: IExpression?) = TypeMirrorDomain.create(map, nullable(*xs), map[PrimitiveTypeNature.Boolean])
        // An operand without a decimal descriptor, for example a non-decimal one, is treated as 28
        // integer and 10 fractional digits.
        fun decimal(x: IExpression) = type(x).decimalDescriptor() ?: DecimalTypeDescriptor.create(28, 10)
        return when (e) {
            is FieldExpression -> getFieldType(context.bindings[e]?.field ?: throw createValidationException(e, messages.field_not_found(e.field.fullName)))
            is DbFieldExpression -> {
                // The field's types are narrowed to the primitives whose mapping, looked up by
                // nature, has the slot essence of this DB field.
                val domain = getFieldType(e.field)
                val types = domain.types.filter { it is PrimitiveTypeMirror && context.facility.typesMapping.findMapping(it.nature)?.essence == e.essence }
                // With no matching type the result is a domain of the essence's value nature,
                // created nullable and without descriptor; otherwise NULL is added to the kept
                // types and their descriptors are carried over.
                if (types.isEmpty()) TypeMirrorDomain.create(map, true, map[e.essence.valueNature])
                else TypeMirrorDomain(types + map.null_, types.mapNotNull { t -> domain.typeDescriptor(t)?.let { t to it } }.toMap())
            }
            is ParameterExpression -> e.type ?: if (e.name in context.parameters.parameterNames)
                // An explicit type on the node wins; a name the statement's parameters don't know
                // yields an empty domain, which passes the validator's operand checks because it
                // holds no types.
                context.parameters.getParameter(e.name).getType(map) else TypeMirrorDomain(emptyList(), emptyMap())
            is ConstantExpression -> ValueTypeDomainDeterminer.inferTypeDomain(map, e.value)
            is CompareExpression -> bool(e.first, e.second)
            is TupleExpression -> unionTypeDomains(e.items.map { type(it) })
            is IsNullExpression, is ExistsExpression, is IsDistinctFromExpression -> bool()
            is ArithmeticExpression -> {
                // Digits combine per operation; with a of 10 integer and 2 fractional digits and b
                // of 5 and 3, multiplication gives 15 and 5, division 10+3=13 and max(2+5, 6)=7,
                // and addition, subtraction and modulo max(10, 5)+1=11 and 3.
                val a = decimal(e.first)
                val b = decimal(e.second)
                val (int, frac) = when (e.operation) {
                    ArithmeticOperation.MULTIPLICATION -> a.integerPartLength + b.integerPartLength to a.fractionalPartLength + b.fractionalPartLength
                    ArithmeticOperation.DIVISION -> a.integerPartLength + b.fractionalPartLength to maxOf(a.fractionalPartLength + b.integerPartLength, 6)
                    else -> maxOf(a.integerPartLength, b.integerPartLength) + 1 to maxOf(a.fractionalPartLength, b.fractionalPartLength)
                }
                // The fraction is capped at 19 digits and the integer part at what remains of 38:
                // two default decimals (28 and 10) multiplied give 56 and 20, which become 19 and
                // 19.
                val f = minOf(frac, MAX_DECIMAL_LENGTH / 2)
                TypeMirrorDomain.create(map, nullable(e.first, e.second), map.decimal, DecimalTypeDescriptor.create(minOf(int, MAX_DECIMAL_LENGTH - f), f))
            }
            is UnarySignExpression -> type(e.operand)
            is ConcatenationExpression -> {
                // A length is known only from a limited string descriptor; a non-string or
                // unlimited operand gives null here.
                val lengths = listOf(e.first, e.second).map { (type(it).stringDescriptor()?.length as? Length.Limited)?.value }
                // Known lengths add up, 10 and 5 give 15; a single unknown length makes the result
                // unlimited.
                val length = if (lengths.any { it == null }) Length.Unlimited else Length.Limited(lengths.sumOf { it!! })
                TypeMirrorDomain.create(map, nullable(e.first, e.second), map.string, StringTypeDescriptor.create(length, false))
            }
            is CaseExpression -> unionTypeDomains(e.alternatives.map { type(it.value) } +
                (e.elseValue?.let { type(it) } ?: TypeMirrorDomain.create(map, map.null_, null)))
            is CastExpression -> TypeMirrorDomain.create(map, nullable(e.operand), e.type, e.descriptor)
            is CountAllExpression -> TypeMirrorDomain.create(map, map.decimal, DecimalTypeDescriptor.create(19, 0))
            is UnaryAggregateExpression -> when (e.function) {
                // COUNT over an operand gets the same integer descriptor as COUNT(*): 19 digits,
                // no fraction.
                UnaryAggregateFunction.COUNT -> TypeMirrorDomain.create(map, map.decimal, DecimalTypeDescriptor.create(19, 0))
                // MIN and MAX keep the operand's types and descriptors and add NULL, the result
                // over an empty group.
                UnaryAggregateFunction.MIN, UnaryAggregateFunction.MAX -> unionTypeDomains(listOf(type(e.operand), TypeMirrorDomain.create(map, map.null_, null)))
                // SUM adds 10 integer digits, kept within 38 together with the fraction: 10 and 2
                // become 20 and 2, while 30 and 8 stay 30 and 8 since 38-8=30.
                UnaryAggregateFunction.SUM -> decimal(e.operand).let {
                    TypeMirrorDomain.create(map, true, map.decimal, DecimalTypeDescriptor.create(minOf(it.integerPartLength + 10, MAX_DECIMAL_LENGTH - it.fractionalPartLength), it.fractionalPartLength))
                }
                // AVG keeps the integer digits and gives at least 6 fractional ones: 12 and 2
                // become 12 and 6, while 12 and 8 stay as they are.
                UnaryAggregateFunction.AVG -> decimal(e.operand).let {
                    TypeMirrorDomain.create(map, true, map.decimal, DecimalTypeDescriptor.create(it.integerPartLength, maxOf(it.fractionalPartLength, 6)))
                }
            }
            is SpecificFunctionExpressionBase -> e.definition.getType(object : IFunctionTypeComputationDependencies {
                // The definition gets this calculator and the current type system context, so the
                // argument types it asks for go through the same cache.
                override val typeCalculator = this@TypeCalculator
                override val typeSystemContext = ctx
            }, e)
            is DbGuardedValueExpression -> TypeMirrorDomain.create(map, true, e.valueType, e.valueTypeDescriptor)
            is DbArbitraryFunctionExpression -> e.resultType
            is DbArbitraryDmfFunctionExpression -> e.resultType
            is ComposeExpression -> e.resultType
            is RestrictedTypesExpression -> e.type
            is LogicalMultiExpression, is LogicalNotExpression, is InListExpression, is InSelectExpression,
            is BetweenExpression, is LikeExpression, is MatchesExpression, is RefsExpression ->
                bool(*e.childNodes.filterIsInstance<IExpression>().toTypedArray())
            else -> throw createValidationException(e, messages.unsupported_expression(e.javaClass.simpleName))
        }
    }
}

/** The single type of [domain] that is not NULL or undefined, if there is exactly one. */
fun mainType(domain: TypeMirrorDomain): TypeMirror? = domain.types.filter { !it.isSpecialType }.singleOrNull()
