/*
 * Both extensions return the plain name and throw IllegalStateException when a namespace is set.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName

fun ShortName.getDbName() = this.run { check(namespace.isEmpty()); namePlain }
fun LongName.getDbName() = this.run { check(namespace.isEmpty()); namePlain }
