package com.e1c.g5.treesql.text

/**
 * Collects the text that a [TextGenerator] writes.
 */
class QueryStringBuilder {
    /**
     * Text is only ever appended in call order; nothing here removes or resets it.
     */
    private val builder = StringBuilder()

    /**
     * Appends [text] and returns this builder.
     */
    fun append(text: CharSequence): QueryStringBuilder {
        builder.append(text)
        return this
    }

    /**
     * The text collected so far.
     */
    override fun toString(): String = builder.toString()
}
