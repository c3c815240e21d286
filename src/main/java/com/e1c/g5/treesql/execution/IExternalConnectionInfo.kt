package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.lang.transformation.compound.IExternalExpressionSlicer
import com.e1c.g5rt.types.IG5Type

/**
 * External connection info interface.
 */
interface IExternalConnectionInfo {
	/** Типы поведения внешнего коннектора, который представляет коннекшн*/
	val typesMapping: ITypesMapping

	/**
	 * Returns the registry of type mirrors over runtime types, used together with the types
	 * mapping of this connection.
	 */
	val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>

	/**
	 * Returns the slicer for expressions against this external connection's views.
	 */
	val slicer: IExternalExpressionSlicer
}
