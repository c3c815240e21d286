/*
 * Keeps the base unsupported-node checks and returns one default sliced postprocessor, whatever
 * forDmfSource is.
 */
package com.e1c.g5.treesql.execution.impl.dbms

object DefaultDbmsSpecificPostprocessorProvider : DbmsSpecificPostprocessorProviderBase() {
    override fun getSlicedPostprocessor(forDmfSource: Boolean): IDbmsSpecificSlicedPostprocessor =
        DefaultDbmsSpecificSlicedPostprocessor
}
