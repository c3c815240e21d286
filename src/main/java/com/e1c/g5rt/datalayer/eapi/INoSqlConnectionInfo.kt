package com.e1c.g5rt.datalayer.eapi

/**
 * What the runtime knows of a connection to a NoSQL store.
 */
interface INoSqlConnectionInfo
