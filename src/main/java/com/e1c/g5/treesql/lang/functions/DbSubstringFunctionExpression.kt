package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.treesql.internal.lang.functions.parameterType

/**
 * The part of a string or binary value that begins at a 1-based position and has at most a given length.
 */
class DbSubstringFunctionExpression private constructor(description: Description) :
    SpecificFunctionExpressionBase(description) {
    override val definition: TreeSqlFunction
        get() = Definition

    /** The string or binary value. */
    var source: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    /** The 1-based position of the first character taken. */
    var first: IExpression
        get() = parameters[1]
        set(value) {
            parameters[1] = value
        }

    /** The greatest number of characters taken. */
    var length: IExpression
        get() = parameters[2]
        set(value) {
            parameters[2] = value
        }

    /**
     * The part of [source] from the 1-based position [first] of at most [length] characters.
     */
    constructor(source: IExpression, first: IExpression, length: IExpression) : this(Description) {
        init(definition.name, mutableListOf(source, first, length))
    }

    /**
     * The part of [source] from the 1-based position [first] of at most [length] characters, both given as
     * constants.
     */
    constructor(source: IExpression, first: Int, length: Int) :
        this(source, ConstantExpression.number(first), ConstantExpression.number(length))

    /**
     * The description shared by the nodes of this function.
     */
    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): FunctionExpression = DbSubstringFunctionExpression(this)
    }

    /** The definition of the function DbSubstring. */
    private object Definition : TreeSqlFunction("DbSubstring", FunctionSignature(listOf("source", "first", "length"))) {
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
            val source = dependencies.parameterType(node)
            // A limit exists only when the length parameter is a numeric constant. With an
            // expression or a non-number it is null, and the source descriptors are kept
            // unchanged.
            val limit = ((node.parameters[2] as? ConstantExpression)?.value as? Number)?.toInt()
            val nullable = node.parameters.indices.any { dependencies.parameterType(node, it).isNullable }
            // The result is nullable exactly when some parameter is nullable. The source's null
            // type is removed, then added back only in that case.
            val types = source.types - dependencies.typeMap.null_ + listOfNotNull(dependencies.typeMap.null_.takeIf { nullable })
            val descriptors = types.mapNotNull { type ->
                val descriptor = source.typeDescriptor(type)
                type to when {
                    // A type with no descriptor stays in types but gets no map entry. Without a
                    // limit, descriptors are kept as they are.
                    limit == null || descriptor == null -> descriptor ?: return@mapNotNull null
                    descriptor is StringTypeDescriptor -> descriptor.copy(length = cut(descriptor.length, limit))
                    descriptor is BinaryTypeDescriptor -> BinaryTypeDescriptor.create(cut(descriptor.length, limit))
                    else -> descriptor
                }
            }.toMap()
            return TypeMirrorDomain(types, descriptors)
        }

        /**
         * Never widens: Limited(5) with limit 10 stays 5. Limited(50) or an unlimited length with
         * limit 10 becomes Limited(10). A negative limit such as -3 gives Limited(0).
         */
        private fun cut(length: Length, limit: Int): Length =
            if (length is Length.Limited && length.value <= limit) length else Length.Limited(maxOf(limit, 0))
    }
}
