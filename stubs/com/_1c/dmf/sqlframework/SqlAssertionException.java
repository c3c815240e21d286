// Stand-in for the outside DMF framework's SQL assertion exception (can't be had here): an assertion in a statement failed.
package com._1c.dmf.sqlframework;

/**
 * An assertion that a statement checks failed. The statement raises it with a DBMS error whose message holds the
 * assertion's message between two {@link #MARKER}s; a message starting with '{' is JSON.
 */
public class SqlAssertionException extends SqlExecutionException {
    /** Encloses the assertion's message in the DBMS error message. */
    public static final String MARKER = "#TREESQL_ASSERT#";

    private final String assertionMessage;
    private final boolean assertMessageJson;

    /** With the assertion's message, whether it is JSON, and the driver's exception. */
    public SqlAssertionException(String assertionMessage, boolean assertMessageJson, Throwable cause) {
        super("Assertion failed: " + assertionMessage, cause);
        this.assertionMessage = assertionMessage;
        this.assertMessageJson = assertMessageJson;
    }

    /** The assertion's message, or {@code null}. */
    public String getAssertionMessage() {
        return assertionMessage;
    }

    /** Whether the assertion's message is JSON. */
    public boolean isAssertMessageJson() {
        return assertMessageJson;
    }
}
