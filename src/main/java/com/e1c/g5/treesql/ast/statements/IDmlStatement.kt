package com.e1c.g5.treesql.ast.statements

/**
 * A statement that changes data: INSERT, UPDATE or DELETE.
 */
interface IDmlStatement : IStatement
