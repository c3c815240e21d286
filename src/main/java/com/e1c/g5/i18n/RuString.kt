package com.e1c.g5.i18n

/**
 * The Russian (default) text of a message method of a [Localizable] interface; `{N}` is replaced
 * by the method's N-th argument.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class RuString(val value: String)
