// Stand-in for the outside DMF framework's DBMS version (can't be had here): the version of the server behind a connection.
package com._1c.dmf.sqlframework;

/**
 * The version of the DBMS server; each DBMS that needs it has its own implementation (e.g. {@link MsSqlVersion}).
 */
public interface IDbmsVersion {
}
