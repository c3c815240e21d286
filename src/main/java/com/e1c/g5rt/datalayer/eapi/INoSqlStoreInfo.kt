package com.e1c.g5rt.datalayer.eapi

/**
 * What the runtime knows of a NoSQL store.
 */
interface INoSqlStoreInfo
