// Stand-in for the outside DMF framework's source assertion exception (can't be had here): an asserted condition did not hold.
package com._1c.dmf.sourceframework;

import com._1c.dmf.source.SourceException;

/**
 * An asserted condition (an assert or a guarded value of a source expression) did not hold.
 */
public class SourceAssertionException extends SourceException {
    private final String assertionMessage;
    private final boolean assertMessageJson;

    /**
     * The failure of an assertion whose message is {@code assertionMessage}, which is JSON where
     * {@code assertMessageJson}.
     */
    public SourceAssertionException(String assertionMessage, boolean assertMessageJson) {
        super("Assertion failed: " + assertionMessage);
        this.assertionMessage = assertionMessage;
        this.assertMessageJson = assertMessageJson;
    }

    /** The message of the assertion. */
    public String getAssertionMessage() {
        return assertionMessage;
    }

    /** Whether the message is JSON (structured) rather than plain text. */
    public boolean isAssertMessageJson() {
        return assertMessageJson;
    }
}
