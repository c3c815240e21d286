package com.e1c.g5.treesql.lang.execution

/**
 * An operation on a view that needs a right.
 */
enum class ViewOperation(
    /** The name of the operation. */
    val term: Term
) {
    /** Reading the rows of a view. */
    READ(Term("Чтение", "Read")),

    /** Adding rows to a view. */
    INSERT(Term("Добавление", "Insert")),

    /** Changing rows of a view. */
    UPDATE(Term("Изменение", "Update")),

    /** Deleting rows of a view. */
    DELETE(Term("Удаление", "Delete"));

    /**
     * The name of an operation in Russian and in English.
     */
    class Term(private val ru: String, private val en: String) {
        /** The Russian name. */
        fun ru(): String = ru

        /** The English name. */
        fun en(): String = en

        /**
         * The English name, so string templates and messages that print a Term show English.
         */
        override fun toString(): String = en
    }
}
