package com.e1c.g5rt.types.base

import com.e1c.g5rt.types.IG5Type

/**
 * The runtime type of the NULL value.
 */
object NullG5Type : IG5Type {
    /**
     * The single NULL value; compared by identity.
     */
    @JvmField
    val VALUE_INSTANCE: Any = NullValue

    /**
     * Being private, this object cannot be created anywhere else, so identity comparison with
     * VALUE_INSTANCE is reliable.
     */
    private object NullValue {
        override fun toString(): String = "NULL"
    }

    override fun toString(): String = "Null"
}
