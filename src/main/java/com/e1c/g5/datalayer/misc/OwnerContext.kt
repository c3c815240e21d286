package com.e1c.g5.datalayer.misc

import com.e1c.g5rt.types.utils.QNames

/**
 * The owner (e.g. a project element) on whose behalf a query is parsed and run; names in the query
 * are resolved relative to it.
 *
 * @property ownerName qualified name of the owner
 */
data class OwnerContext(val ownerName: QNames)
