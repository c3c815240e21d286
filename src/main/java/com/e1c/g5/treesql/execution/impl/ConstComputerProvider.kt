/*
 * Builds constant computers for a query context. The constructor fixes the collation, language
 * alias, namespace, owner, view and function registries, DB type registry, type calculator and
 * first day of week. Each getComputer call combines these with that call's parameter metadata and
 * derivative parameters through createConstComputer.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.DerivativeParameter
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.createConstComputer
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.transformation.compound.MainTypeSystemContextWithoutMapping
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias
import org.threeten.bp.DayOfWeek
import java.text.Collator

class ConstComputerProvider(
  private val collator: Collator,
  private val langAlias: LangAlias,
  private val namespaceContext: INamespaceContext,
  private val ownerName: QNames?,
  typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
  private val viewProvider: IViewProvider,
  private val functionRegistry: IFunctionRegistry,
  private val dbTypeRegistry: IDbTypeRegistry,
  private val typeCalculator: ITypeCalculator,
  private val beginOfWeek: DayOfWeek
) : IConstComputerProvider {

  /**
   * The type system context is built once from the mirror registry and shared by every computer
   * this provider returns. The registry itself is not kept as a field.
   */
  private val typeSystemContext = MainTypeSystemContextWithoutMapping(typeMirrorRegistry)

    override fun getComputer(
    parameterValues: ParameterMetaContainer,
    derivativeParameters: Map<ShortName, DerivativeParameter>
  ): IConstComputer {
      // Arguments are positional, so the order here must match createConstComputer's parameters.
      // ownerName may be null and is passed through as is.
      return createConstComputer(collator,
      langAlias,
      namespaceContext,
      ownerName,
      typeSystemContext,
      viewProvider,
      functionRegistry,
      dbTypeRegistry,
      typeCalculator,
      parameterValues,
      derivativeParameters,
      beginOfWeek)
  }
}
