package com.e1c.g5rt.datalayer.database

/**
 * Identifies one database that connections are opened to.
 *
 * Used as a map key (e.g. for the per-database lock of the file engine), so implementations must
 * define equals and hashCode: two infos for the same database must be equal.
 */
interface IDatabaseConnectionInfo
