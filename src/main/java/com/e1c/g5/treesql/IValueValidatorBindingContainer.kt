package com.e1c.g5.treesql

/**
 * Collects, while a statement is processed, the value validations to run before it executes.
 */
interface IValueValidatorBindingContainer {
    /**
     * Adds [binding] to the validations of the statement.
     */
    fun registerBinding(binding: ValueValidatorBinding)
}

/**
 * Keeps the bindings in the order they were registered.
 */
class ValueValidatorBindingContainer : IValueValidatorBindingContainer {
    /**
     * Duplicates are kept; each registration is a separate check.
     */
    private val registered = mutableListOf<ValueValidatorBinding>()

    /** The registered bindings, in registration order. */
    val bindings: List<ValueValidatorBinding>
        get() = registered

    override fun registerBinding(binding: ValueValidatorBinding) {
        registered += binding
    }
}

/**
 * A container that keeps nothing, for processing that does not execute the statement.
 */
object FakeValueValidatorBindingContainer : IValueValidatorBindingContainer {
    /**
     * Bindings are dropped, so no check runs for statements processed through this container.
     */
    override fun registerBinding(binding: ValueValidatorBinding) {
        // nothing is kept
    }
}
