package com.e1c.g5.datalayer.typemirrors.dbms

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QNames

/**
 * The registry of the DBMS type system: only the primitive types of [DB_TYPE_MAP], which have no
 * host types and no names, so every lookup finds nothing and every get fails.
 */
object DbTypeMirrorRegistry : ITypeMirrorRegistry<IG5Type> {
    override val typeSystemId: String
        get() = "dbms"

    override val typeMap: PrimitiveTypeMap
        get() = DB_TYPE_MAP

    /**
     * No name resolves here, whatever the owner.
     */
    override fun findTypeMirror(ownerName: QNames?, name: LongName): List<TypeMirror> = emptyList()

    override fun findTypeMirrorByHostTypeId(id: String): TypeMirror? = null

    override fun getTypeMirrorByHostTypeId(id: String): TypeMirror =
        throw IllegalArgumentException("The DBMS type system has no host type $id")

    /**
     * With this registry, BaseValueConverter.fromBase throws on any TypeMirror value.
     */
    override fun getHostType(typeMirror: TypeMirror): IG5Type =
        throw IllegalArgumentException("The DBMS type system has no host type for $typeMirror")

    /**
     * BaseValueConverter.toBase throws through this on any IG5Type value.
     */
    override fun getTypeMirror(type: IG5Type): TypeMirror =
        throw IllegalArgumentException("The DBMS type system has no mirror for host type $type")

    override fun getTypeMirror(name: LongName): TypeMirror =
        throw IllegalArgumentException("The DBMS type system has no type $name")

    override fun findTypeMirror(type: IG5Type): TypeMirror? = null

    override fun findHostType(typeMirror: TypeMirror): IG5Type? = null
}
