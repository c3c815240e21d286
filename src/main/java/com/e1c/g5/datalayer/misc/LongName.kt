package com.e1c.g5.datalayer.misc

/**
 * A full name of a view, table or type (it may consist of several dotted parts), optionally
 * qualified by a namespace. Names compare by namespace first, then by the plain name.
 *
 * @property namespace namespace of the name; empty for an unqualified name
 * @property namePlain the name without its namespace
 */
class LongName(val namespace: String, val namePlain: String) : Comparable<LongName> {

    /**
     * The name with its namespace, `namespace::namePlain`, or only the plain name when it has no
     * namespace.
     */
    val fullName: String
        get() = if (namespace.isEmpty()) namePlain else "$namespace$NAMESPACE_SEPARATOR$namePlain"

    /**
     * The order agrees with equals: two names compare as 0 only when both parts are equal.
     */
    override fun compareTo(other: LongName): Int {
        val byNamespace = namespace.compareTo(other.namespace)
        return if (byNamespace != 0) byNamespace else namePlain.compareTo(other.namePlain)
    }

    override fun equals(other: Any?): Boolean =
        this === other || other is LongName && namespace == other.namespace && namePlain == other.namePlain

    /**
     * This hash agrees with equals, as both use namespace and plain name.
     */
    override fun hashCode(): Int = 31 * namespace.hashCode() + namePlain.hashCode()

    /**
     * Messages show the name with its namespace.
     */
    override fun toString(): String = fullName

    companion object {
        /**
         * Creates a name without a namespace.
         */
        fun unqualified(name: String): LongName = LongName("", name)
    }
}
