/*
 * Adapts a Kotlin list function to a serializable java8 Function, passing the argument array as a
 * list view.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import java.io.Serializable
import java8.util.function.Function

internal class SerializableJavaFunction(private val realFunction: (List<Any?>) -> Any?) : Function<Array<Any?>, Any?>, Serializable {
    override fun apply(arguments: Array<Any?>): Any? {
        return realFunction(arguments.asList())
    }
}
