package gov.quanodex.services.lap;

/**
 * The <code>LapInterface</code> class is an interface to transmit commands to LAP servers
 * and process response strings, whether in single command mode or batch mode.  <code>LapInterface</code> methods
 * send the command string to the specified LAP service and return the response as a string.
 * Exceptions thrown include LapException and ConnectionException.<br>
 */
public interface LapInterface {
    /**
     * The <code>sendCommand</code> method sends a command string to the specified <code>service</code>.  It returns a
     * response String.
     *
     * @param cmdString the command string to send
     * @param service String representing the service (e.g. LAP07, etc.)
     * @param timeout <code>timeout</code> value specific for this <code>cmdString</code>
     *
     * @return String representing the response from the server.
     *
     * @throws ConnectionException Represents an error condition
     * @throws LapException Represents an error condition
     */
    String sendCommand(String cmdString, String service, int timeout) throws ConnectionException, LapException;

    /**
     * The <code>sendBatch</code> method sends a String array of commands to the specified <code>service</code>.
     * It returns a response array of String.
     *
     * @param commandArray the array of command Strings to send
     * @param service String representing the service (e.g. LAP07, etc.)
     * @param batchTimeout <code>timeout</code> value specific for this <code>commandArray</code>
     * @param stopOnException flag to indicate if method should stop at the first LapException encountered
     *        (if <code>true</code>) or continue on until the entire array has been processed.
     *
     * @return String[] array representing the responses from the server.
     *
     * @throws ConnectionException Represents an error condition
     * @throws LapException Represents an error condition
     */
    String[] sendBatch(String[] commandArray, String service, int batchTimeout, boolean stopOnException) throws ConnectionException, LapException;
}
