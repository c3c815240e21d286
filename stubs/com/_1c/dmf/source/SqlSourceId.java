// Stand-in for the outside DMF framework's SQL source id (can't be had here): names one SQL executor (database) a source processor can read.
package com._1c.dmf.source;

/**
 * Identifies one SQL executor (database) among those handed to a source processor. Compared by its name.
 */
public final class SqlSourceId extends NamedId {
    private static final SqlSourceId DEFAULT = new SqlSourceId("default");

    /**
     * The id of the main database, under which its SQL executor is handed to the source processor.
     */
    public static SqlSourceId defaultId() {
        return DEFAULT;
    }

    /**
     * The id named {@code name}.
     */
    public SqlSourceId(String name) {
        super(name);
    }
}
