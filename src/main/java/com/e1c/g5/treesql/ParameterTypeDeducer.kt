package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Finds the types of the parameters of a statement from the places they are used in.
 */
class ParameterTypeDeducer(
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val functionRegistry: IFunctionRegistry,
    private val viewProvider: IViewProvider,
    private val typeCalculator: ITypeCalculator,
    private val typeSystemContext: ITypeSystemContext
) {
    /**
     * Returns, for each parameter used in the (transformed and validated) statement [node], the
     * types it is used with.
     */
    fun deduceParameterTypes(node: IQueryNode): Map<ShortName, DeducedTypes<out Set<TypeMirror>>> {
        TODO("issue 6: deduce parameter types from their uses")
    }
}
