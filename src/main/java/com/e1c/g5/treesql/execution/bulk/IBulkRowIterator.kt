/*
 * Row iterator over value arrays that callers close when done reading.
 */
package com.e1c.g5.treesql.execution.bulk

import java.io.Closeable

interface IBulkRowIterator: Iterator<Array<Any?>>, Closeable {

    override fun close()

}
