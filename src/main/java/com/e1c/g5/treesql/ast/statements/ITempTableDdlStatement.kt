package com.e1c.g5.treesql.ast.statements

/**
 * A statement that defines temp tables: CREATE TEMP TABLE, CREATE INDEX, TRUNCATE and DROP.
 */
interface ITempTableDdlStatement : IStatement
