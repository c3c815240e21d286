package com.e1c.g5.datalayer.misc

/**
 * A simple (one-part) name of a field, parameter, alias or column, optionally qualified by a namespace.
 * Names compare by namespace first, then by the plain name, so sorted maps and sets of names are
 * ordered stably.
 *
 * @property namespace namespace of the name; empty for an unqualified name
 * @property namePlain the name without its namespace
 */
class ShortName(val namespace: String, val namePlain: String) : Comparable<ShortName> {

    /**
     * The name with its namespace, `namespace::namePlain`, or only the plain name when it has no
     * namespace.
     */
    val fullName: String
        get() = if (namespace.isEmpty()) namePlain else "$namespace$NAMESPACE_SEPARATOR$namePlain"

    /**
     * Agrees with equals. An empty namespace sorts before any non-empty one, so unqualified names
     * come first.
     */
    override fun compareTo(other: ShortName): Int {
        val byNamespace = namespace.compareTo(other.namespace)
        return if (byNamespace != 0) byNamespace else namePlain.compareTo(other.namePlain)
    }

    /**
     * ShortName("", "a::b") and ShortName("a", "b") print the same but are not equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is ShortName && namespace == other.namespace && namePlain == other.namePlain

    /**
     * Built from the same two fields as equals, so equal names hash alike.
     */
    override fun hashCode(): Int = 31 * namespace.hashCode() + namePlain.hashCode()

    /**
     * The namespace is dropped from the text when it is empty.
     */
    override fun toString(): String = fullName

    companion object {
        /**
         * Creates a name without a namespace.
         */
        fun unqualified(name: String): ShortName = ShortName("", name)
    }
}

/**
 * Separator between the namespace and the plain name in a full name.
 */
internal const val NAMESPACE_SEPARATOR = "::"
