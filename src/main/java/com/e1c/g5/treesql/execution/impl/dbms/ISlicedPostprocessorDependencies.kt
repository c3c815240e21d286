package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.sqlframework.IDbmsVersion
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ParameterSlice
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5rt.types.IG5Type

/**
 * Interface which contains information needed for postprocessing sliced data
 */
interface ISlicedPostprocessorDependencies {
	/** Gets type mirror registry with mirrors for G5 types for domain context */
	val domainTypeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
	/** Gets type recognition system context for domain context */
	val typeSystemContext: ITypeSystemContext
	/** Gets type calculator */
	val typeCalculator: ITypeCalculator
	/** Gets mapping between type systems */
	val typeMap: PrimitiveTypeMap get() = typeSystemContext.typeMap
	/** Gets provider for data mapping */
	val viewMappingProvider: IViewMappingProvider
	/** Gets provider for views */
	val viewProvider: IViewProvider
	/** Gets types mapping */
	val typesMapping: ITypesMapping
	/** Slices of processing parameters of expressions */
	val slicedParameters: Map<ShortName, ParameterSlice>
	/** Container with external subexpressions */
	val externalSubExpressionsContainer: ExternalSubExpressionsContainer
	/** Container with derivative parameters */
	val derivativeParameterContainer: DerivativeParameterContainer
	/** Container with bound parameters */
	val parameterBoundContainer: IParameterCachingBoundContainer
	/** Facade for work with slices */
	val slicingFacade: IExpressionSlicingFacade
	/** Target DBMS version, may be absent */
	val dbmsVersion: IDbmsVersion?
}
