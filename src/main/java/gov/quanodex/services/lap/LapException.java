package gov.quanodex.services.lap;

import java.io.Serializable;

/**
 * This class represents checked request/response exceptions thrown by the LAP service classes.
 * <br>
 */
public class LapException extends Exception implements Serializable {
    /**
     * Public constructor, which constructs a <code>LapException</code> object.
     */
    public LapException() {
        // Not used within this package: LapService always passes a message, and batch mode stores
        // that message as a response.
        super();
    }

    /**
     * Public constructor, which constructs a <code>LapException</code> object.
     *
     * @param s The exception message to be attached
     */
    public LapException(String s) {
        // With stopOnException false, sendBatch puts this message in the failed command's response
        // slot.
        super(s);
    }
}
