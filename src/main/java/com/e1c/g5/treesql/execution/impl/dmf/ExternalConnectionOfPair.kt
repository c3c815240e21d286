/*
 * Picks the ExternalConnection out of an Int-keyed pair and discards the Int.
 */
package com.e1c.g5.treesql.execution.impl.dmf

import com.e1c.g5.treesql.execution.ExternalConnection

internal object ExternalConnectionOfPair : (Pair<Int, ExternalConnection>) -> ExternalConnection {
    override fun invoke(pair: Pair<Int, ExternalConnection>): ExternalConnection = pair.second
}
