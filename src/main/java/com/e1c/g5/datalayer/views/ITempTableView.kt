package com.e1c.g5.datalayer.views

/**
 * A temporary table, living in a temp tables scope of a connection.
 */
interface ITempTableView : ITableView
