/*
 * Holds the database mapping, type and value-conversion services together in one read-only object,
 * plus a function that builds an expression slicer factory.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicerFactory
import com.e1c.g5.treesql.lang.TreeSqlDbFacility

class DbBinding(
        val typesMapping: ITypesMapping,
        val converterProvider: IValueDbConverterProvider,
        val dbTypeRegistry: IDbTypeRegistry,
        val viewMappingProvider: IViewMappingProvider,
        val slicerFactoryCreator: (TreeSqlDbFacility.Context) -> IExpressionSlicerFactory
)
