package com.e1c.g5.datalayer.typemirrors.spi

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5rt.types.utils.QNames

/**
 * Maps the types of a host type system (of type [T]) to the type mirrors the query engine works
 * with, and back.
 */
interface ITypeMirrorRegistry<T : Any> {
    /**
     * Identifier of the host type system.
     */
    val typeSystemId: String

    /**
     * The primitive types of the host type system.
     */
    val typeMap: PrimitiveTypeMap

    /**
     * Mirrors of the types named [name] as seen from the owner [ownerName] (`null`: from nowhere in
     * particular); empty when there is none.
     */
    fun findTypeMirror(ownerName: QNames?, name: LongName): List<TypeMirror>

    /**
     * Mirror of the host type with identifier [id], or `null` when there is none.
     */
    fun findTypeMirrorByHostTypeId(id: String): TypeMirror?

    /**
     * Mirror of the host type with identifier [id]; throws when there is none.
     */
    fun getTypeMirrorByHostTypeId(id: String): TypeMirror

    /**
     * The host type of [typeMirror]; throws when it has none.
     */
    fun getHostType(typeMirror: TypeMirror): T

    /**
     * The mirror of the host [type]; throws when there is none.
     */
    fun getTypeMirror(type: T): TypeMirror

    /**
     * The mirror of the type with the full [name]; throws when there is none.
     */
    fun getTypeMirror(name: LongName): TypeMirror

    /**
     * The mirror of the host [type], or `null` when there is none.
     */
    fun findTypeMirror(type: T): TypeMirror?

    /**
     * The host type of [typeMirror], or `null` when it has none.
     */
    fun findHostType(typeMirror: TypeMirror): T?
}
