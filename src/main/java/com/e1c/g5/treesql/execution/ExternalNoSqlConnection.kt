package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.INoSqlView
import com.e1c.g5rt.datalayer.eapi.INoSqlConnectionInfo

/**
 * Collection of external views originating from a single NoSQL source.
 */
class ExternalNoSqlConnection(
    override val viewNames: Iterable<LongName>,
    val noSqlConnectionInfo: INoSqlConnectionInfo,
    private val viewSupplier: () -> INoSqlView
) : IExternalConnection {

    /**
     * Every read calls the supplier again and wraps its single view in a new one-element list.
     */
    override val views: List<INoSqlView>
        get() = listOf(viewSupplier())

}
