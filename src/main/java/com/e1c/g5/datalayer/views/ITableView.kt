package com.e1c.g5.datalayer.views

/**
 * A view stored in a DB table: rows can be inserted, updated and deleted.
 */
interface ITableView : INamedView
