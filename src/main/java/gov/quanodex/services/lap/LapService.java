package gov.quanodex.services.lap;

import gov.quanodex.lap.util.SimpleTokenizer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The <code>LapService</code> class encapsulates the proprietary protocol used to transmit commands to LAP servers
 * and process response strings.  <code>LapService</code> accepts a command and a service and sends them to the server,
 * returning the response as a string.<br>
 * <br>
 * There are two modes of operation.  One mode processes single commands (method: sendCommand).  The other method processes
 * batches of commands (method: sendBatch).  With the batch method, the <code>stopOnException</code> value dictates
 * whether or not to continue processing when the server returns an exception.<br>
 * <br>
 * The LapService class uses TCP to connect to the specified host and port.
 */
public class LapService implements LapInterface, Serializable {

    /**
     * Separates fields in both the request and the response; response data may itself contain this
     * character and is rejoined after parsing.
     */
    private static final char PIPE_DELIM = '|'; // pipe delimiter
    /**
     * Keeps only a byte's low 8 bits, so sign extension of negative bytes cannot leak into a
     * rotation.
     */
    private static final int MASK = 0xFF; // mask to apply

    private String host; // host to connect to
    private int port; // port to connect to

    /**
     * A non-empty value replaces the service passed to every send call; an empty string counts as
     * unset.
     */
    private String overrideService = null; // optional override service; only used if not null (e.g. LAP99)
    /**
     * Used when the per-call timeout is zero or less; the socket read timeout is then this value
     * plus 5000 ms.
     */
    private int timeout; // connect to host timeout

    /** default LAP service */
    public static final String LAP_DEFAULT = "LAP28";

    /*
     * Designations of the various LAP regions.
     */
    
    /** Andover region LAP */
    public static final String LAP_ANDOVER = "LAP08";
    /** Atlanta region LAP */
    public static final String LAP_ATLANTA = "LAP07";
    /** Austin region LAP */
    public static final String LAP_AUSTIN = "LAP18";
    /** Brookhaven region LAP */
    public static final String LAP_BROOKHAVEN = "LAP19";
    /** Cincinnati region LAP */
    public static final String LAP_CINCINNATI = "LAP17";
    /** Fresno region LAP */
    public static final String LAP_FRESNO = "LAP89";
    /** Kansas City region LAP */
    public static final String LAP_KANSAS_CITY = "LAP09";
    /** Memphis region LAP */
    public static final String LAP_MEMPHIS = "LAP49";
    /** Ogden region LAP */
    public static final String LAP_OGDEN = "LAP29";
    /** Philadelphia region LAP */
    public static final String LAP_PHILADELPHIA = "LAP28";

    /* constants for timeouts and connection limits */

    /** default <code>sendCommand</code> timeout, if not specified */
    public static final int DEFAULT_TIMEOUT = 30000;
    /** Default interval time to try get connection permit */
    public static final int DEFAULT_INTERVAL_CONNECTION_WAIT_TIME = 500;
    /** Default max time to try get connection permit */
    public static final int DEFAULT_MAX_CONNECTION_WAIT_TIME = 20000;
    /** Default maximum number of Concurrent connections */
    public static final int DEFAULT_MAX_CONNECTIONS = 1000;

    /* constants for response strings from the server */

    /** minimum number of expected tokens from the server */
    private static final int EXPECTED_TOKENS = 14;
    /** token index 2 -- error code returned by API */
    private static final int API_ERRNO_TOKEN = 2;
    /** token index 5 -- error code returned by LAP */
    private static final int SYS_ERRNO_TOKEN = 5;
    /** token index 6 -- system error string returned by LAP */
    private static final int SYS_ERRSTR_TOKEN = 6;
    /** token index 13 -- LAP response data */
    private static final int RESP_DATA_TOKEN = 13;

    /* constants for Error Messages */

    /** TCP Error */
    public static final String ERR_TCP = "TCP Error";
    /** Timeout Expired error */
    public static final String ERR_TIMEOUT = "Timeout Expired";
    /** Invalid Host/Port error */
    public static final String ERR_HOST = "Invalid Host/Port";
    /** Socket Connection Failure error */
    public static final String ERR_SOCKET_CONNECT = "Socket Connection Failure";
    /** Socket Connection Not Allowed error */
    public static final String ERR_SOCKET_SECURITY = "Socket Connection Not Allowed";
    /** Invalid Port Specified error */
    public static final String ERR_PORT = "Invalid Port Specified";
    /** Invalid response length error */
    public static final String ERR_LENGTH_RESP = "Invalid response length";
    /** Invalid response from server error */
    public static final String ERR_SERVER_RESP = "Invalid response from server";
    /** I/O failure */
    public static final String ERR_IO = "I/O failure";
    /** Other error */
    public static final String ERR_OTHER = "Other error";
    /**
     * Raised when the user.name system property is missing or blank.
     */
    public static final String ERR_USERNAME = "Invalid user name";
    /**
     * Raised when the response has fewer than EXPECTED_TOKENS fields.
     */
    public static final String ERR_TOKENS = "Invalid number of tokens";
    /**
     * Raised when the API error code is not "0" or the response data is blank.
     */
    public static final String ERR_RESP = "Error in response";

    /* member variables */

    /** padding value (currently unused) */
    private short padding = 0;

    /** the connection socket */
    private transient Socket mySocket = null;

    /** output data stream */
    private transient DataOutputStream dataOut = null;

    /** output buffered stream */
    private transient BufferedOutputStream bufOut = null;

    /** input data stream */
    private transient DataInputStream dataIn = null;

    /** buffered input stream */
    private transient BufferedInputStream bufIn = null;

    /**
     * Static, so shared by every instance; it guards the connection counters, but only while
     * limitConcurrentConnections is true.
     */
    private static Lock lock = new ReentrantLock();
    private static boolean limitConcurrentConnections = false; // Don't limit the number of connections if undefined
    private static int maxNumberConnections = DEFAULT_MAX_CONNECTIONS;
    private static int intervalConnectionWaitTime = DEFAULT_INTERVAL_CONNECTION_WAIT_TIME;
    private static int maxConnectionWaitTime = DEFAULT_MAX_CONNECTION_WAIT_TIME;
    /**
     * Sockets currently open under the limit: raised in connect, lowered in disconnect, never
     * below zero.
     */
    private static int currentNumberConnections = 0;
    /**
     * Counts connects refused after waiting out maxConnectionWaitTime.
     */
    private static int blockedNumberConnections = 0;
    /**
     * Running total of sockets opened under the limit; nothing here lowers it.
     */
    private static int grantedNumberConnections = 0;
    /**
     * Copied into instances built without a timeout, and used as the upper bound by both wait-time
     * setters.
     */
    private static int currentConnectTimeout = DEFAULT_TIMEOUT;
    /**
     * Public constructor.  This constructor sets the values for host and port.
     * The <code>overrideService</code> is initialized to null meaning that no override
     * service is provided.  The current connect timeout value is
     * used for this instance.
     *
     * @param h The name of the host to connect to
     * @param p The port to connect to
     */
    public LapService(String h, int p) {
        host = h;
        port = p;
        // Copies the static value now; a later setCurrentConnectTimeout does not change this
        // instance.
        timeout = getCurrentConnectTimeout();
    }

    /**
     * Public constructor.  This constructor sets the host, port and Timeout values.
     * The <code>overrideService</code> is initialized to null meaning that no override
     * service is provided.
     *
     * @param h The name of the LAP host to connect to
     * @param p The LAP port to connect to
     * @param t Timeout value for this instance
     */
    public LapService(String h, int p, int t) {
        host = h;
        port = p;
        timeout = t;
    }

    /**
     * Public constructor.  This constructor sets the host, port and <code>overrideService</code> values.
     * The current connect timeout value is
     * used for this instance.
     *
     * @param h The name of the LAP host to connect to
     * @param p The LAP port to connect to
     * @param s String representing the override service, if any
     */
    public LapService(String h, int p, String s) {
        host = h;
        port = p;
        overrideService = s;
        timeout = getCurrentConnectTimeout();
    }

    /**
     * Public constructor.  This constructor sets the host, port, <code>overrideService</code> and
     * <code>timeout</code> values.
     *
     * @param h The name of the LAP host to connect to
     * @param p The LAP port to connect to
     * @param s String representing the override service, if any
     * @param t Timeout value for this instance
     */
    public LapService(String h, int p, String s, int t) {
        host = h;
        port = p;
        overrideService = s;
        timeout = t;
    }

    /**
     * retrieves the timeout value for this instance of LapService
     *
     * @return The timeoutvalue returned as an integer
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * sets the timeout value for this instance of LapService
     *
     * @param t int specifying the <code>timeout</code> for this instance
     */
    public void setTimeout(int t) {
        timeout = t;
    }

    public static boolean isLimitConcurrentConnections() {
        return limitConcurrentConnections;
    }

    public static void setLimitConcurrentConnections(boolean limitConcurrentConnections) {
        LapService.limitConcurrentConnections = limitConcurrentConnections;
    }

    public static int getMaxNumberConnections() {
        return maxNumberConnections;
    }

    public static void setMaxNumberConnections(int maxNumberConnections) {
        LapService.maxNumberConnections = maxNumberConnections;
    }

    public static int getIntervalConnectionWaitTime() {
        return intervalConnectionWaitTime;
    }

    /**
     * Accepts only values in (0, currentConnectTimeout]; e.g. 40000 with a 30000 connect timeout
     * falls back to 500.
     */
    public static void setIntervalConnectionWaitTime(int intervalConnectionWaitTime) {
        //If the interval is greater than the connection timeout, use default.
        if(intervalConnectionWaitTime > 0 && intervalConnectionWaitTime <= currentConnectTimeout)
            LapService.intervalConnectionWaitTime = intervalConnectionWaitTime;
        else
            LapService.intervalConnectionWaitTime = DEFAULT_INTERVAL_CONNECTION_WAIT_TIME;
    }

    public static int getMaxConnectionWaitTime() {
        return maxConnectionWaitTime;
    }

    //If the timeout is greater than the connection timeout, use default.
    public static void setMaxConnectionWaitTime(int maxConnectionWaitTime) {
        // Same bound as the interval: zero, negative, or above currentConnectTimeout falls back to
        // 20000.
        if(maxConnectionWaitTime > 0 && maxConnectionWaitTime <= currentConnectTimeout)
            LapService.maxConnectionWaitTime = maxConnectionWaitTime;
        else
            LapService.maxConnectionWaitTime = DEFAULT_MAX_CONNECTION_WAIT_TIME;
    }

    public static int getCurrentNumberConnections() {
        return currentNumberConnections;
    }

    /**
     * Takes no value; it resets the open-connection count to zero.
     */
    public static void setCurrentNumberConnections() {
        currentNumberConnections = 0;
    }

    public static int getBlockedNumberConnections() {
        return blockedNumberConnections;
    }

    public static void setBlockedNumberConnections(int blockedNumberConnections) {
        LapService.blockedNumberConnections = blockedNumberConnections;
    }

    public static int getGrantedNumberConnections() {
        return grantedNumberConnections;
    }

    public static void setGrantedNumberConnections(int grantedNumberConnections) {
        LapService.grantedNumberConnections = grantedNumberConnections;
    }

    /**
     * The two wait times are checked against currentConnectTimeout, so set that first if it is
     * changing; the maximum count is not checked.
     */
    public static void configureConcurrentConnections(boolean limitConcurrentConnections, int maxNumberConnections, int maxConnectionWaitTime, int intervalConnectionWaitTime) {
        setLimitConcurrentConnections(limitConcurrentConnections);
        setMaxNumberConnections(maxNumberConnections);
        setMaxConnectionWaitTime(maxConnectionWaitTime);
        setIntervalConnectionWaitTime(intervalConnectionWaitTime);
    }

    /**
     * Gets current connecting timeout of LAP
     *
     * @return the current connecting timeout
     */
    public static int getCurrentConnectTimeout() {
        return currentConnectTimeout;
    }

    /**
     * Sets current connecting timeout of LAP
     *
     * @param currentConnectTimeout
     */
    public static void setCurrentConnectTimeout(int currentConnectTimeout) {
        // Affects only instances built afterwards and later wait-time checks; wait times already
        // stored are not rechecked.
        LapService.currentConnectTimeout = currentConnectTimeout;
    }

    /**
     * This method performs the actual connect logic to the lap service.  It also checks for adequate socket
     * availability.<br>
     *
     * @throws ConnectionException Represents an error condition
     */
    private void connect(int timeout)
            throws ConnectionException {
        // The lock is held from the count check through socket creation and the increment, and is
        // released in the finally below.
        if (limitConcurrentConnections) {
            lock.lock();
            if (currentNumberConnections >= maxNumberConnections) {
                // Released while sleeping so other threads can disconnect and lower the count.
                lock.unlock();
                //If count exceeds Max wait interval time till socket is open up
                boolean connectable = false;
                long currentTime = System.currentTimeMillis();
                // With the defaults, 20000 / 500 allows about 40 polls before giving up.
                long endTime = currentTime + maxConnectionWaitTime;

                while (true) {
                    try {
                        // The first recheck happens only after one full interval, even if
                        // maxConnectionWaitTime is shorter.
                        Thread.sleep(intervalConnectionWaitTime);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        throw new ConnectionException(ERR_OTHER + ex.toString());
                    }
                    // On success the loop exits still holding the lock; the finally below releases
                    // it.
                    lock.lock();
                    if (currentNumberConnections < maxNumberConnections) {
                        connectable = true;
                        break;
                    } else {
                        // Each failed poll releases the lock before checking the deadline, so it
                        // is not held while sleeping.
                        lock.unlock();
                        currentTime = System.currentTimeMillis();
                        if (currentTime >= endTime) {
                            break;
                        }
                    }
                }
                // If after wait interval seconds still exceeds max, error is thrown
                if (!connectable) {
                    blockedNumberConnections++;
                    // Thrown before the try, so the finally does not unlock a lock this thread no
                    // longer holds.
                    throw new ConnectionException(ERR_OTHER + ":" + " Already reach max number of concurrent connections " + maxNumberConnections + "\n");
                }
            }
        }
        // Catch order matters: SocketException, InterruptedIOException and UnknownHostException
        // are IOException subtypes and must come before it.
        try {
            // No connect timeout is given here; with the limit on, the lock stays held while this
            // blocks, so other connects and disconnects wait.
            mySocket = new Socket(host, port);
            if (limitConcurrentConnections) {
                // Counted only once the socket exists, so a failed connect leaves the count
                // unchanged.
                currentNumberConnections++;
                grantedNumberConnections++;
            }
            // This parameter shadows the field; zero or less falls back to the instance timeout.
            if (timeout <= 0) {
                timeout = getTimeout();
            }
            // Reads wait 5000 ms beyond the timeout, so 30000 gives 35000 ms; a read that runs out
            // is reported by issueRequest as ERR_IO.
            mySocket.setSoTimeout(timeout + 5000);
            dataOut = new DataOutputStream(mySocket.getOutputStream());
            // Each buffered stream wraps the data stream on the same socket: the length prefix
            // goes through the data stream and the body through the buffered one.
            bufOut = new BufferedOutputStream(dataOut);
            dataIn = new DataInputStream(mySocket.getInputStream());
            bufIn = new BufferedInputStream(dataIn);
        } catch (SocketException soEx) {
            throw new ConnectionException(ERR_TCP + ": " + soEx.toString());
        } catch (InterruptedIOException inEx) {
            throw new ConnectionException(ERR_TIMEOUT + ": " + inEx.toString());
        } catch (UnknownHostException uhEx) {
            throw new ConnectionException(ERR_HOST + ": " + uhEx.toString());
        } catch (IOException ioEx) {
            throw new ConnectionException(ERR_SOCKET_CONNECT + ": " + ioEx.toString());
        } catch (SecurityException scEx) {
            throw new ConnectionException(ERR_SOCKET_SECURITY + ": " + scEx.toString());
        } catch (java.lang.NumberFormatException nfx) {
            throw new ConnectionException(ERR_PORT + ": " + nfx.toString());
        } catch (java.lang.Exception ex) {
            throw new ConnectionException(ERR_OTHER + ": " + ex.toString());
        } finally {
            // Reached with the lock held, taken either at the first check or in the polling loop.
            if (limitConcurrentConnections) {
                lock.unlock();
            }
        }
    }

    /**
     * This method closes all open objects, the socket, output stream and inputstream.  If an objext is null,
     * it does nothing.  Any exceptions which are thrown when closing are ignored.<br>
     */
    private void disconnect() {
        // The count is lowered only when a socket existed, and the field is then nulled, so a
        // second call (issueRequest's I/O path, then the caller's finally) does not lower it
        // twice.
        try {
            if (mySocket != null) {
                mySocket.close();
                mySocket = null;
                if (limitConcurrentConnections) {
                    lock.lock();
                    // Floors at zero in case the count was reset while sockets were still open.
                    if (currentNumberConnections > 0) {
                        currentNumberConnections--;
                    } else {
                        currentNumberConnections = 0;
                    }
                    lock.unlock();
                }
            }
        } catch (java.lang.Exception ex) {
            // do nothing
        }

        // Closing the socket already closes its streams; these closes are best effort and leave
        // the fields set.
        try {
            if (dataOut != null) {
                dataOut.close();
            }
        } catch (java.lang.Exception ex) {
            // do nothing
        }

        try {
            if (bufOut != null) {
                bufOut.close();
            }
        } catch (java.lang.Exception ex) {
            // do nothing
        }

        try {
            if (dataIn != null) {
                dataIn.close();
            }
        } catch (java.lang.Exception ex) {
            // do nothing
        }

        try {
            if (bufIn != null) {
                bufIn.close();
            }
        } catch (java.lang.Exception ex) {
            // do nothing
        }

    }

    /**
     * The <code>sendCommand</code> method sends a command string to the specified <code>service</code>.  It returns a
     * response String.
     *
     * @param s String payload representing the command string to send
     * @param service String representing the service (e.g. LAP07, etc.)
     * @param tmout <code>timeout</code> value specific for this <code>cmdString</code>
     *
     * @return String representing the response from the server.
     *
     * @throws ConnectionException Represents an error condition
     * @throws LapException Represents an error condition
     */
    public String sendCommand(String s, String service, int tmout)
            throws ConnectionException, LapException
    {
        // One connection per command; the finally disconnects on success and on failure alike.
        String response = null;
        try {
            connect(tmout);
            response = issueRequest(s, service, tmout);
        } catch (ConnectionException ce) {
            throw ce;
        } catch (LapException le) {
            throw le;
        } finally {
            disconnect();
        }

        return response;
    }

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
    public String[] sendBatch(String[] commandArray, String service, int batchTimeout, boolean stopOnException)
            throws ConnectionException, LapException
    {
        ArrayList<String> respArray = new ArrayList<String>();
        String[] responses = null;
        String response = null;
        // A null array fails here, before connecting; an empty array connects, sends nothing and
        // returns an empty array.
        int cmdLen = commandArray.length;

        try {
            // One connection is shared by every command in the batch.
            connect(batchTimeout);

            for (int x = 0; x < cmdLen; x++) {

                try {
                    response = issueRequest(commandArray[x], service, batchTimeout);
                    respArray.add(response);
                } catch (LapException le) {
                    // Responses gathered so far are discarded when stopping.
                    if (stopOnException) {
                        throw le;
                    } else {
                        // The error message takes the failed command's slot, so response i always
                        // matches command i. After an I/O failure the socket is closed, so each
                        // remaining command gets an ERR_IO message.
                        respArray.add(le.getMessage());
                    }
                }

            }

            // set up response array to return
            responses = new String[respArray.size()];
            responses = respArray.toArray(responses);

        } catch (ConnectionException ce) {
            throw ce;
        } finally {
            disconnect();
        }

        return responses;
    }

    /**
     * This method accepts the string to send, adds the header and issues the request to
     * the host.
     *
     * @param s the string to send
     * @param timeout <code>timeout</code> value specific for this request
     *
     * @return response from server
     *
     * @throws LapException Any error on sending the request or reading the response
     */
    private String issueRequest(String s, String service, int timeout)
            throws LapException
    {
        String response = null;

        try {
            /* add lap header, roll and send */
            byte[] lapBytes = createStringToSend(service, s, timeout);
            // Frame: a 4-byte big-endian length, then the rolled bytes including the trailing NUL.
            int lapByteLength = lapBytes.length;
            dataOut.writeInt(lapByteLength);
            bufOut.write(lapBytes);
            // Without the flush the body stays in the buffer and the readInt below waits until the
            // read timeout.
            bufOut.flush();

            /* get length of the response */
            int responseLength = dataIn.readInt();

            /* get the data from the response */
            int bytesRead = 0;
            int bytesJustRead = 0;
            byte[] responseBytes = new byte[responseLength];

            // A single read may return fewer bytes than requested, so it loops until the frame is
            // complete.
            while (bytesRead < responseLength) {
                int exLen = responseLength - bytesRead;
                bytesJustRead = bufIn.read(responseBytes, bytesRead, exLen);
                if (bytesJustRead < 0) {
                    // end of stream reached before the full response arrived
                    break;
                }
                bytesRead = bytesRead + bytesJustRead;
            }

            /* ensure expected amount of data is read */
            if (bytesRead != responseLength) {
                throw new LapException(ERR_LENGTH_RESP + ": length = " + bytesRead + "; expected length = " + responseLength);
            }

            response = getResponseString(responseBytes);

            // process response and return for this command
            return response;
        } catch (LapException le) {
            // Rethrown unchanged so the generic catch below does not wrap it again.
            throw le;
        } catch (EOFException eofEx) {
            // EOFException is an IOException, so it must be caught first; this path does not
            // disconnect.
            throw new LapException(ERR_SERVER_RESP + ": " + eofEx.toString());
        } catch (IOException ioEx) {
            disconnect(); // close: a late answer would be read as the next command's
            throw new LapException(ERR_IO + ": " + ioEx.toString());
        } catch (Exception ex) {
            // Wraps runtime failures such as the negative-length allocation.
            ex.printStackTrace();
            throw new LapException(ERR_OTHER + ": " + ex.toString());
        }
    }

    /**
     * This method takes the string, adds the lap header and rolls the string
     *
     * @param service the service to address, unless an override service is set
     * @param cmdString the command string to send
     * @param timeout timeout value placed in the header
     *
     * @return byte array representing the string to send
     *
     * @throws <code>LapException</code> UnknownHostException encountered. Any other exception encountered.
     */
    private byte[] createStringToSend(String service, String cmdString, int timeout)
            throws LapException
    {
        String localHostName = null;
        String localIPAddress = null;
        String userName = null;

        try {
            // The local host is looked up again for every request.
            InetAddress localAddr = InetAddress.getLocalHost();
            localHostName = localAddr.getHostName();
            localIPAddress = localAddr.getHostAddress();


            userName = System.getProperty("user.name");
            if (userName == null || userName.trim().length() == 0) {
                // Caught by the generic handler below, so the final message is this exception's
                // toString, with the class name first.
                throw new LapException(ERR_USERNAME + ": " + userName);
            }
        } catch (UnknownHostException uhe) {
            // These messages carry no ERR_ prefix.
            throw new LapException(uhe.toString());
        } catch (Exception e) {
            throw new LapException(e.toString());
        }

        // start creating the new string
        StringBuffer sb = new StringBuffer(128);

        sb.append(localHostName + PIPE_DELIM);
        sb.append(localIPAddress + PIPE_DELIM);
        sb.append(userName + PIPE_DELIM);
        sb.append("0|");

        // The timeout goes out as decimal text, exactly as passed by the caller, even when it is
        // zero or less.
        String timeoutStr = Integer.toString(timeout);
        sb.append(timeoutStr + PIPE_DELIM);

        if ((overrideService != null) && (!"".equals(overrideService))) {
            sb.append(overrideService + PIPE_DELIM);
        } else {
            sb.append(service + PIPE_DELIM);
        }

        // final piece of request string
        if ((cmdString == null) || (cmdString.trim().length() == 0)) {
            // A single space keeps the last field from ever being empty.
            cmdString = " ";
        }
        sb.append(cmdString);

        // roll string and return byte array
        return stringRoll(sb.toString().getBytes());
    }

    /**
     * This method performs the string roll necessary to send the request to LAP server.
     *
     * @param lapBytes the byte array representing the string to roll
     *
     * @return byte array representing the rolled string
     */
    private byte[] stringRoll(byte[] lapBytes) {
        // Rotation counts cycle 1,2,3,4,5,6,0: byte 6 goes out unchanged and byte 7 restarts at 1.
        // For example, 'A' (0x41) rotated left 1 becomes 0x82.
        int rollCt = 1;
        byte[] myBytes = new byte[lapBytes.length+1];
        for (int x = 0; x < lapBytes.length; x++) {
            // Also overwrites the input array, which is a fresh getBytes result here.
            lapBytes[x] = rotateLeft(lapBytes[x], rollCt);
            myBytes[x] = lapBytes[x];

            rollCt++;
            rollCt = rollCt % 7;
        }
        // The NUL is added unrotated and counted in the length prefix, so a 40-byte request sends
        // 41 bytes.
        myBytes[lapBytes.length] = '\0';
        return myBytes;
    }

    /**
     * This method parses the return string and obtains the desired data elements.
     *
     * @return String representing the data returned from LAP, tokens (zero-based index) represent:<br>
     *  index 2 -- LAP API error code<br>
     *  index 5 -- LAP error code<br>
     *  index 6 -- LAP error string<br>
     * index 13 and beyond -- LAP response data<br>
     *
     * @throws <code>LapException</code> Response not in correct format, or the server returned an error.
     */
    private String getResponseString(byte[] responseBytes)
            throws LapException
    {
        String apiErrno = null;
        String sysErrno = null;
        String sysErrstr = null;
        String respData = null;
        // Unrolls in place; the count cycle must stay in step with stringRoll, starting at 1.
        String responseStr = stringUnroll(responseBytes);
        SimpleTokenizer st = new SimpleTokenizer(responseStr, PIPE_DELIM);
        int tokens = st.countTokens();

        // With at least 14 tokens, index 13 is reached, so respData is set before the check below.
        if (tokens < EXPECTED_TOKENS) {
            throw new LapException(ERR_TOKENS + ": " + tokens);
        } else {
            int tokenCt = 0;
            while (st.hasMoreTokens()) {
                String thisToken = st.nextToken();
                switch (tokenCt) {
                    case API_ERRNO_TOKEN: {
                        apiErrno = thisToken;
                        break;
                    }
                    case SYS_ERRNO_TOKEN: {
                        sysErrno = thisToken;
                        break;
                    }
                    case SYS_ERRSTR_TOKEN: {
                        sysErrstr = thisToken;
                        break;
                    }
                    case RESP_DATA_TOKEN: {
                        respData = thisToken;
                        break;
                    }
                    default: {
                        // Later tokens are rejoined with the delimiter, so data containing '|'
                        // comes back whole: tokens "A","B" give "A|B".
                        if (tokenCt > RESP_DATA_TOKEN) {
                            respData += PIPE_DELIM + thisToken;
                        }
                    }
                }
                tokenCt++;
            }
        }

        // Success requires apiErrno to be exactly "0" and the data to be non-blank; sysErrno is
        // reported but not checked.
        if ((!"0".equals(apiErrno)) || (respData == null) || (respData.trim().length() == 0)) {
            throw new LapException(ERR_RESP + ": sysErrno = " + sysErrno + "; apiErrno = " + apiErrno + "; sysErrstr = " + sysErrstr + "; respData = " + respData);
        }

        return respData;
    }

    /**
     * This method parses the response coming back from LAP; rolling it back to the right.
     *
     * @param responseBytes the byte array to unroll
     *
     * @return String representing the unrolled string
     */
    private String stringUnroll(byte[] responseBytes) {
        int rollCt = 1;
        for (int x = 0; x < responseBytes.length; x++) {

            responseBytes[x] = rotateRight(responseBytes[x], rollCt);
            rollCt++;
            rollCt = rollCt % 7;
        }
        return new String(responseBytes);
    }

    /**
     * This method is used during the string roll routine to rotate the byte 'b' the desired number
     * of bits left.
     *
     * @param b the byte to change
     * @param s the number of bits to rotate
     *
     * @return the rotated byte
     */
    private byte rotateLeft(byte b, int s) {
        // The shift count is reduced to 0..7; bits pushed past bit 7 wrap to the low end. For
        // example, 0x81 by 1 gives 0x102, so 0x02|0x01 = 0x03.
        int i = (b & MASK) << (s & 0x07);
        return (byte) ((i & MASK) | (i >> 8));
    }

    /**
     * This method is used during the string unroll routine to rotate the byte 'b' the desired number
     * of bits right.
     *
     * @param b the byte to change
     * @param s the number of bits to rotate
     *
     * @return the rotated byte
     */
    private byte rotateRight(byte b, int s) {
        // Right by s equals left by 8-s; s=0 gives 8, which becomes 0 after masking, so the byte
        // is unchanged. For example, 0x03 right 1 gives 0x81.
        return rotateLeft(b, 8 - (s & 0x07));
    }

    /**
     * Command-line start: sends one command with <code>sendCommand</code>, or several as a batch over one
     * connection with <code>sendBatch</code>, and prints each answer on its own line.
     *
     * @param args HOST PORT SERVICE COMMAND...
     */
    public static void main(String[] args) {
        // Needs at least host, port, service and one command; exit code 2 means a usage error.
        if (args.length < 4) {
            System.err.println("usage: LapService HOST PORT SERVICE COMMAND...");
            System.exit(2);
        }
        LapService lap = new LapService(args[0], Integer.parseInt(args[1]));
        try {
            // Several commands run as one batch that keeps going after errors, so a failing
            // command prints its error in its place.
            if (args.length == 4) {
                System.out.println(lap.sendCommand(args[3], args[2], lap.getTimeout()));
            } else {
                String[] commands = Arrays.copyOfRange(args, 3, args.length);
                for (String response : lap.sendBatch(commands, args[2], lap.getTimeout(), false)) {
                    System.out.println(response);
                }
            }
        } catch (ConnectionException | LapException ex) {
            System.err.println(ex.getMessage());
            // Exit code 1 means a connection or LAP failure.
            System.exit(1);
        }
    }
}
