// Stand-in for the outside DMF framework's cursor usage flag (can't be had here): whether a query reads through a cursor.
package com._1c.dmf.sqlframework;

/**
 * Whether a query's rows are fetched through a server-side cursor (a few at a time) or all at once.
 */
public enum CursorUsage {
    /** The executor decides. */
    AUTO,
    /** Always through a cursor. */
    YES,
    /** Never through a cursor. */
    NO
}
