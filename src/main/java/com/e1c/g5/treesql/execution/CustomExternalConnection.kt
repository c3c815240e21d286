package com.e1c.g5.treesql.execution

import com._1c.dmf.source.CustomSourceId

/**
 * Custom source.
 */
data class CustomExternalConnection(
    val customConnection: ICustomConnection,
    val id: CustomSourceId
) : ExternalConnection()
