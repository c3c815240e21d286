// Stand-in for the outside DMF framework's database type (can't be had here): the DBMS kinds a connection can talk to.
package com._1c.dmf.common;

/**
 * The kind of DBMS behind a connection; it selects the SQL dialect and the DBMS-specific rules.
 */
public enum DatabaseType {
    /** Microsoft SQL Server. */
    MS_SQL_SERVER,
    /** PostgreSQL. */
    POSTGRESQL,
    /** IBM DB2. */
    IBM_DB2,
    /** Oracle Database. */
    ORACLE_DATABASE,
    /** The file database engine (DBENG8). */
    DBENG8,
    /** H2. */
    H2,
    /** SQLite. */
    SQLITE
}
