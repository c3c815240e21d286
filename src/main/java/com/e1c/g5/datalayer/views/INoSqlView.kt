package com.e1c.g5.datalayer.views

/**
 * The view of a NoSQL store.
 */
interface INoSqlView : IExternalView
