package gov.quanodex.services.lap;

import java.io.Serializable;

/**
 * This class represents checked connection exceptions thrown by the LAP service classes.
 * <br>
 */
public class ConnectionException extends Exception implements Serializable {
    /**
     * Public constructor, which constructs a <code>ConnectionException</code> object.
     */
    public ConnectionException() {
        // Not used within this package: LapService always builds the exception with a message that
        // starts with one of its ERR_ constants.
        super();
    }

    /**
     * Public constructor, which constructs a <code>ConnectionException</code> object.
     *
     * @param s The exception message to be attached
     */
    public ConnectionException(String s) {
        // The message holds an ERR_ constant from LapService, then the underlying exception's
        // text.
        super(s);
    }
}
