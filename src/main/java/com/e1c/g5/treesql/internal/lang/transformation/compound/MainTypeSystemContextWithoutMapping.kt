package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type

/**
 * The domain type system of [typeMirrorRegistry], for computations that need no mapping to DB columns.
 */
class MainTypeSystemContextWithoutMapping(
    /** The mirrors of the runtime types. */
    val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
) : ITypeSystemContext {
    /**
     * The registry is read on every access; nothing is cached here.
     */
    override val typeMap: PrimitiveTypeMap
        get() = typeMirrorRegistry.typeMap
}
