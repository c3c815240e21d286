package com.e1c.g5.datalayer.mapping.typemapping

/**
 * Converts base values of one primitive type to the form they are stored in the DB, and back.
 */
interface IValueDbConverter<T : Any> {
    /**
     * The DB form of [value].
     */
    fun convertToDb(value: T): Any

    /**
     * The base value stored as [dbValue].
     */
    fun convertFromDb(dbValue: Any): T
}
