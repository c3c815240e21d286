package com.e1c.g5.datalayer.views

/**
 * A view of an external connection (a custom source or a NoSQL store), read through a DMF source
 * rather than from a DB table.
 */
interface IExternalView : INamedView
