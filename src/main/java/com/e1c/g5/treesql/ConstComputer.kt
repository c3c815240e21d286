package com.e1c.g5.treesql

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias
import org.threeten.bp.DayOfWeek
import java.text.Collator

/**
 * Creates a computer of constant expressions over the given parameter values and derivative
 * parameters; strings compare by [collator], weeks begin on [beginOfWeek].
 */
fun createConstComputer(
    collator: Collator,
    langAlias: LangAlias,
    namespaceContext: INamespaceContext,
    ownerName: QNames?,
    typeSystemContext: ITypeSystemContext,
    viewProvider: IViewProvider,
    functionRegistry: IFunctionRegistry,
    dbTypeRegistry: IDbTypeRegistry,
    typeCalculator: ITypeCalculator,
    parameterValues: ParameterMetaContainer,
    derivativeParameters: Map<ShortName, DerivativeParameter>,
    beginOfWeek: DayOfWeek
): IConstComputer {
    TODO("issue 6: constant expression computation")
}
