package com.e1c.g5.treesql.internal.lang.transformation.context.linking

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName

/**
 * The first character of the name of a value-based source: the source `&Rows` takes its rows from parameter `Rows`.
 */
const val VALUE_BASED_SOURCE_NAME_PREFIX = "&"

/**
 * Whether [name] names a value-based source (a source whose rows are given as a parameter value).
 */
fun isValueBasedSourceName(name: LongName): Boolean =
    name.namePlain.length > VALUE_BASED_SOURCE_NAME_PREFIX.length &&
        name.namePlain.startsWith(VALUE_BASED_SOURCE_NAME_PREFIX)

/**
 * Whether this name names a value-based source; the same as [isValueBasedSourceName] (the JVM name of the getter
 * differs from the function's, whose signature it would repeat).
 */
val LongName.isValueBasedSourceName: Boolean
    @JvmName("isValueBasedSourceNameProperty")
    get() = isValueBasedSourceName(this)

/**
 * The name of the parameter that gives the rows of the value-based source [name].
 */
fun getValueBasedSourceParameterName(name: LongName): ShortName {
    // A bare prefix is not a source name, so the parameter name is never empty.
    require(isValueBasedSourceName(name)) { "Not a value-based source name: $name" }
    // The namespace is kept and only the prefix is dropped: &Rows gives Rows.
    return ShortName(name.namespace, name.namePlain.substring(VALUE_BASED_SOURCE_NAME_PREFIX.length))
}
