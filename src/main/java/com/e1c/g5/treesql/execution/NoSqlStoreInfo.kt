package com.e1c.g5.treesql.execution

import com._1c.dmf.nosql.INoSqlStore
import com.e1c.g5rt.datalayer.eapi.INoSqlStoreInfo

/**
 * @property noSqlStore - the external source instance for external query execution
 */
data class NoSqlStoreInfo(
    val noSqlStore: INoSqlStore
) : INoSqlStoreInfo
