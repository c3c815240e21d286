package com.e1c.g5.i18n

/**
 * Marks an interface of localizable messages: each of its methods returns a message text,
 * created by [LocalizableFactory.create].
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class Localizable
