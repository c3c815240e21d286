/*
 * Bundles, as read-only properties, the view provider, virtual view processing provider, function
 * registry, type mirror registry and base value converter, so a caller can pass one object instead
 * of five.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type

interface INamesBinding {
    val viewProvider: IViewProvider
    val virtualViewProcessingProvider: IVirtualViewProcessingProvider
    val functionRegistry: IFunctionRegistry
    /**
     * This registry and baseValueConverter are both typed over IG5Type, so they share one type
     * family.
     */
    val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
    val baseValueConverter: BaseValueConverter<IG5Type>
}
