package gov.quanodex.services.lap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of <code>LapService</code> against the stand-in LAP server in stubs/, started as the README starts it,
 * and against answers the stand-in never sends.
 */
public class LapServiceTest {

    private static Process server; // the stand-in LAP server
    private static int port; // the port it listens on

    /**
     * Starts the stand-in LAP server on any free port.
     *
     * @throws IOException if it can't be started
     */
    @BeforeClass
    public static void startServer() throws IOException {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, "stubs/LapServer.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        port = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    /**
     * Stops the stand-in LAP server.
     */
    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Puts the static connection settings back.
     */
    @After
    public void resetConnectionLimit() {
        LapService.configureConcurrentConnections(false, LapService.DEFAULT_MAX_CONNECTIONS,
                LapService.DEFAULT_MAX_CONNECTION_WAIT_TIME, LapService.DEFAULT_INTERVAL_CONNECTION_WAIT_TIME);
    }

    /**
     * <code>sendCommand</code> returns the data for a command, '|' in it included.
     */
    @Test
    public void sendCommandReturnsData() throws Exception {
        LapInterface lap = new LapService("localhost", port);
        assertEquals("LAP07|GET|42", lap.sendCommand("GET|42", LapService.LAP_ATLANTA, 1000));
    }

    /**
     * A blank command ends in a <code>LapException</code> for the server's error answer.
     */
    @Test
    public void blankCommandIsErrorResponse() throws Exception {
        try {
            new LapService("localhost", port).sendCommand(" ", "LAP07", 1000);
            fail();
        } catch (LapException le) {
            assertTrue(le.getMessage(), le.getMessage().startsWith(LapService.ERR_RESP + ": sysErrno = 22; apiErrno = 1"));
        }
    }

    /**
     * <code>sendBatch</code> returns the answers in order; a failed command's message stands in its place
     * unless <code>stopOnException</code> is set, when it is thrown.
     */
    @Test
    public void sendBatch() throws Exception {
        LapInterface lap = new LapService("localhost", port);
        String[] responses = lap.sendBatch(new String[] {"a", "", "b|c"}, "LAP07", 1000, false);
        assertEquals(3, responses.length);
        assertEquals("LAP07|a", responses[0]);
        assertTrue(responses[1], responses[1].startsWith(LapService.ERR_RESP));
        assertEquals("LAP07|b|c", responses[2]);
        try {
            lap.sendBatch(new String[] {"a", "", "b"}, "LAP07", 1000, true);
            fail();
        } catch (LapException le) {
            assertTrue(le.getMessage(), le.getMessage().startsWith(LapService.ERR_RESP));
        }
    }

    /**
     * The override service is the service the server receives, whatever service the call names.
     */
    @Test
    public void overrideService() throws Exception {
        LapInterface lap = new LapService("localhost", port, "LAP99", 1000);
        assertArrayEquals(new String[] {"LAP99|a", "LAP99|b"}, lap.sendBatch(new String[] {"a", "b"}, "LAP07", 1000, true));
    }

    /**
     * Nothing listening on the port ends in a <code>ConnectionException</code>.
     */
    @Test
    public void nothingListening() throws Exception {
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        try {
            new LapService("localhost", freePort).sendCommand("a", "LAP07", 1000);
            fail();
        } catch (ConnectionException ce) {
            assertTrue(ce.getMessage(), ce.getMessage().startsWith(LapService.ERR_TCP));
        }
    }

    /**
     * Within the connection limit a call is granted one connection, given back after it.
     */
    @Test
    public void withinConnectionLimit() throws Exception {
        LapService.configureConcurrentConnections(true, 1, 1000, 100);
        int granted = LapService.getGrantedNumberConnections();
        new LapService("localhost", port).sendBatch(new String[] {"a", "b"}, "LAP07", 1000, true);
        assertEquals(granted + 1, LapService.getGrantedNumberConnections());
        assertEquals(0, LapService.getCurrentNumberConnections());
    }

    /**
     * At the connection limit a call waits the max connection wait time, then is refused and counted as blocked.
     */
    @Test
    public void atConnectionLimit() throws Exception {
        LapService.configureConcurrentConnections(true, 0, 1000, 100);
        int blocked = LapService.getBlockedNumberConnections();
        long start = System.currentTimeMillis();
        try {
            new LapService("localhost", port).sendCommand("a", "LAP07", 1000);
            fail();
        } catch (ConnectionException ce) {
            assertTrue(ce.getMessage(), ce.getMessage().contains("max number of concurrent connections"));
        }
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(blocked + 1, LapService.getBlockedNumberConnections());
    }

    /**
     * Answers the stand-in never sends: fewer than 14 fields, fewer bytes than the length says,
     * and none within the call's timeout.
     */
    @Test
    public void malformedAnswers() throws Exception {
        assertTrue(answerTo(new byte[] {0, 0, 0, 0}).startsWith(LapService.ERR_TOKENS + ": 1"));
        assertTrue(answerTo(new byte[] {0, 0, 0, 100, 1, 2, 3}).startsWith(LapService.ERR_LENGTH_RESP + ": length = 3"));
        String noAnswer = answerTo(null);
        assertTrue(noAnswer, noAnswer.startsWith(LapService.ERR_IO) && noAnswer.contains("timed out"));
    }

    /**
     * Sends one command to a plain <code>ServerSocket</code> that answers with the given bytes and closes its
     * side, or does not answer if they are null, and returns the message of the <code>LapException</code>.
     *
     * @param answer the bytes to answer with, or null
     *
     * @return the exception's message
     */
    private static String answerTo(byte[] answer) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    in.readFully(new byte[in.readInt()]);
                    if (answer != null) {
                        client.getOutputStream().write(answer);
                        client.shutdownOutput();
                    }
                    while (in.read() >= 0) {
                        // wait for the client to close
                    }
                } catch (IOException ioEx) {
                    // the client is gone
                }
            }).start();
            new LapService("localhost", socket.getLocalPort()).sendCommand("a", "LAP07", 100);
            fail();
        } catch (LapException le) {
            return le.getMessage();
        }
        return null;
    }
}
