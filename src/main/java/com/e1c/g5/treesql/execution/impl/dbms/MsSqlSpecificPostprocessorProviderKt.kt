@file:JvmName("MsSqlSpecificPostprocessorProviderKt")

package com.e1c.g5.treesql.execution.impl.dbms

import com._1c.dmf.sqlframework.IDbmsVersion
import com._1c.dmf.sqlframework.MsSqlVersion

/** Returns true if [dbmsVersion] is specific version and it's equal or higher than Mssql 2016 */
internal fun isMsSql2016OrHigher(dbmsVersion: IDbmsVersion?): Boolean {
	// A null or non-MS SQL version yields false, so an unknown target never gets 2016-only
	// treatment.
	return dbmsVersion is MsSqlVersion && MsSqlVersion.MSSQL2016 <= dbmsVersion
}
