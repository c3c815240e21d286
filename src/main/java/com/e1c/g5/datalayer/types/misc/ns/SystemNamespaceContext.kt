package com.e1c.g5.datalayer.types.misc.ns

import com.e1c.g5rt.types.utils.INamespaceContext

/**
 * Names are resolved as the system sees them: every namespace is reachable by its qualified names.
 */
object SystemNamespaceContext : INamespaceContext {
    /**
     * Without this override, the object's string form is only its class name and hash.
     */
    override fun toString(): String = "SystemNamespaceContext"
}
