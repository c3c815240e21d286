/*
 * Joins ISqlExecutor with AutoCloseable, so a holder can be closed, for example with Kotlin's use.
 */
package com.e1c.g5.treesql.execution.impl

import com._1c.dmf.sqlframework.ISqlExecutor

interface ISqlExecutorHolder : ISqlExecutor, AutoCloseable
