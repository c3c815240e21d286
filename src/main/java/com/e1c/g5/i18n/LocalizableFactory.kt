package com.e1c.g5.i18n

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Creates implementations of [Localizable] message interfaces.
 */
object LocalizableFactory {
    /**
     * Only `{` digits `}` is a placeholder; `{x}` or `{}` stays as text.
     */
    private val PLACEHOLDER = Regex("\\{(\\d+)}")

    /**
     * Returns an implementation of the message interface [type] whose every method returns the
     * text of its [RuString], with each `{N}` replaced by the string form of the N-th argument
     * (a placeholder without such an argument is left as is).
     */
    @JvmStatic
    fun <T : Any> create(type: Class<T>): T {
        // A dynamic proxy can implement only interfaces.
        require(type.isInterface) { "Not an interface: ${type.name}" }
        val handler = InvocationHandler { proxy, method, args ->
            when {
                // equals, hashCode and toString also reach the handler; they have no message text.
                method.declaringClass == Any::class.java -> objectMethod(type, proxy, method, args)
                else -> format(text(method), args)
            }
        }
        return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type), handler))
    }

    /**
     * A method without RuString fails when called, not when the proxy is created.
     */
    private fun text(method: Method): String =
        method.getAnnotation(RuString::class.java)?.value
            ?: throw UnsupportedOperationException("No message text for ${method.declaringClass.name}.${method.name}")

    private fun format(text: String, args: Array<out Any?>?): String {
        // With no arguments the text is returned as is, placeholders included.
        if (args.isNullOrEmpty()) return text
        return PLACEHOLDER.replace(text) { match ->
            val index = match.groupValues[1].toInt()
            // "{0}-{2}" with ("a", "b") gives "a-{2}"; a null argument gives "null".
            if (index < args.size) args[index].toString() else match.value
        }
    }

    /**
     * Proxies are equal only to themselves.
     */
    private fun objectMethod(type: Class<*>, proxy: Any, method: Method, args: Array<out Any?>?): Any =
        when (method.name) {
            "equals" -> proxy === args?.get(0)
            "hashCode" -> System.identityHashCode(proxy)
            else -> "${type.simpleName} messages"
        }
}
