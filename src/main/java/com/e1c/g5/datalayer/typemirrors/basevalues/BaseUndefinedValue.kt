package com.e1c.g5.datalayer.typemirrors.basevalues

/**
 * The undefined value in its base (engine-level) form.
 */
object BaseUndefinedValue {
    /**
     * Gives logs a readable name for this single object.
     */
    override fun toString(): String = "Undefined"
}
