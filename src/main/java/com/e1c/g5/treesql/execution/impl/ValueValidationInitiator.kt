/*
 * Checks bound validators against constant values computed from query expressions. Bindings are
 * handled in list order. A single-value binding computes one expression; a pair binding computes
 * both operands left first and then calls the validator with them. The first failed computation or
 * validator exception stops validation of the remaining bindings.
 */
package com.e1c.g5.treesql.execution.impl

import com.e1c.g5.treesql.ComputationResult
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.SingleValueValidatorBinding
import com.e1c.g5.treesql.ValuePairValidatorBinding
import com.e1c.g5.treesql.ValueValidatorBinding
import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * Creates a one-shot initiator and runs it at once, for callers that do not need to keep the
 * instance.
 */
fun validateValues(constComputer: IConstComputer,
                   validatorBindings: List<ValueValidatorBinding>) {
    ValueValidationInitiator(constComputer, validatorBindings).validate()
}

class ValueValidationInitiator(
        private val constComputer: IConstComputer,
        private val validatorBindings: List<ValueValidatorBinding>) {

    fun validate() {
        for (binding in validatorBindings) {
            when (binding) {
                is SingleValueValidatorBinding -> {
                    val rightValue = compute(binding.value)
                    binding.validator.validate(rightValue)
                }
                is ValuePairValidatorBinding -> {
                    val leftValue = compute(binding.first)
                    val rightValue = compute(binding.second)
                    binding.validator.validate(leftValue, rightValue)
                }
            }
        }
    }

    /**
     * Anything other than ComputationResult.Computed, such as a result that cannot be computed,
     * throws IllegalStateException with the expression and the result in the message. A Computed
     * result holding null is passed on as null.
     */
    private fun compute(expression: IExpression): Any? {
        val result = constComputer.compute(expression, true)
        return when (result) {
            is ComputationResult.Computed -> result.result
            else -> {
                throw IllegalStateException("Can not compute expression for validation $expression, got $result")
            }
        }
    }
}
