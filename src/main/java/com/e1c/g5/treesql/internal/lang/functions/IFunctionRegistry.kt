package com.e1c.g5.treesql.internal.lang.functions

/**
 * The TreeSQL functions a statement may call, by name.
 */
interface IFunctionRegistry
