// Stand-in for the outside DMF framework's NoSQL store kind (can't be had here): which engine a NoSQL store runs on.
package com._1c.dmf.nosql;

/**
 * The engine a NoSQL store runs on, which decides how its documents are read.
 */
public enum NoSqlStoreType {
    /** A JetBrains Xodus store; queried through its processor. */
    XODUS,
    /** A Nitrite store; queried through its processor. */
    NITRITE,
    /** A store held in memory; its documents are read in full. */
    IN_MEMORY
}
