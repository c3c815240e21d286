/*
 * Bundles a NoSQL store with the types mapping, type mirror registry and expression slicer that
 * both implemented connection-info interfaces expose.
 */
package com.e1c.g5.treesql.execution

import com._1c.dmf.nosql.INoSqlStore
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.lang.transformation.compound.IExternalExpressionSlicer
import com.e1c.g5rt.datalayer.eapi.INoSqlConnectionInfo
import com.e1c.g5rt.types.IG5Type

/**
 * Being a data class, its equality and hashing compare all four properties.
 */
data class NoSqlConnectionInfo(
    val noSqlStore: INoSqlStore,
    override val typesMapping: ITypesMapping,
    override val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    override val slicer: IExternalExpressionSlicer
) : INoSqlConnectionInfo, IExternalConnectionInfo
