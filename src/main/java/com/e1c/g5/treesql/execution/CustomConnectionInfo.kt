package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.execution.impl.ITreeSqlRowReaderFactory
import com.e1c.g5.treesql.lang.transformation.compound.IExternalExpressionSlicer
import com.e1c.g5rt.datalayer.eapi.ICustomConnectionInfo
import com.e1c.g5rt.types.IG5Type

/**
 * Data class used to get access to custom sources.
 */
data class CustomConnectionInfo(
    val getCustomConnection: (ITreeSqlRowReaderFactory) -> ICustomConnection,
    override val typesMapping: ITypesMapping,
    override val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    override val slicer: IExternalExpressionSlicer
) : ICustomConnectionInfo, IExternalConnectionInfo
