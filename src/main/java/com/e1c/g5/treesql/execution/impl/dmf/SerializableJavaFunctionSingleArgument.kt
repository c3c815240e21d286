/*
 * Adapts a one-argument Kotlin function to a serializable java8 Function, passing its argument
 * through unchanged.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import java.io.Serializable
import java8.util.function.Function

internal class SerializableJavaFunctionSingleArgument(private val realFunction: (Any?) -> Any?) : Function<Any?, Any?>, Serializable {
    override fun apply(argument: Any?): Any? {
        return realFunction(argument)
    }
}
