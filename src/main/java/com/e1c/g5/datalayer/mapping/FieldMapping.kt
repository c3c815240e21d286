package com.e1c.g5.datalayer.mapping

/**
 * The DB columns of one field of a view.
 *
 * @property dbFields per slot, the column name of each essence the field uses in that slot
 */
data class FieldMapping(val dbFields: List<Map<IDbFieldEssence, String>>)
