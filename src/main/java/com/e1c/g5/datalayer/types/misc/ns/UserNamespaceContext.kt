package com.e1c.g5.datalayer.types.misc.ns

import com.e1c.g5rt.types.utils.INamespaceContext

/**
 * Names are resolved as a user's query sees them: unqualified names refer to the user's namespace.
 */
object UserNamespaceContext : INamespaceContext {
    /**
     * Without this override, the object's string form is only its class name and hash.
     */
    override fun toString(): String = "UserNamespaceContext"
}
