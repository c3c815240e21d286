package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.ShortName

/**
 * Collects the derivative parameters of a statement under names it gives them.
 */
class DerivativeParameterContainer {
    /**
     * Keeps registration order for parameters.
     */
    private val byName = LinkedHashMap<ShortName, DerivativeParameter>()
    /**
     * Relies on equals and hashCode of the parameters, so equal transformers are needed for
     * sharing a name.
     */
    private val byParameter = HashMap<DerivativeParameter, ShortName>()

    /** The registered parameters by name, in registration order. */
    val parameters: Map<ShortName, DerivativeParameter>
        get() = byName

    /**
     * Registers [parameter] and returns its name; a parameter equal to one registered before
     * gets that one's name.
     */
    fun registerParameter(parameter: DerivativeParameter): ShortName =
        byParameter.getOrPut(parameter) {
            // Names are 1, 2, 3… in this namespace; nothing is removed, so they stay unique.
            val name = ShortName(NAMESPACE, "${byName.size + 1}")
            byName[name] = parameter
            name
        }

    private companion object {
        /** Namespace of the names given here, which keeps them apart from the names in the text. */
        const val NAMESPACE = "derivative"
    }
}
