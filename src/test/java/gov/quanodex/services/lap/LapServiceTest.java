package gov.quanodex.services.lap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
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
        // Runs the server source with this JVM. Port 0 lets the system pick a free port.
        server = new ProcessBuilder(java, "stubs/LapServer.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server prints its port only after binding, so once this line is read, connections
        // succeed.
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
        // These settings are static, so without this reset a later test would run under this
        // test's limit.
        LapService.configureConcurrentConnections(false, LapService.DEFAULT_MAX_CONNECTIONS,
                LapService.DEFAULT_MAX_CONNECTION_WAIT_TIME, LapService.DEFAULT_INTERVAL_CONNECTION_WAIT_TIME);
    }

    /**
     * <code>sendCommand</code> returns the data for a command, '|' in it included; the instance can be
     * serialized after it.
     */
    @Test
    public void sendCommandReturnsData() throws Exception {
        LapInterface lap = new LapService("localhost", port);
        // The server answers with service and command joined by '|', so the data keeps the
        // command's own '|'.
        assertEquals("LAP07|GET|42", lap.sendCommand("GET|42", LapService.LAP_ATLANTA, 1000));
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(lap);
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
            // The server's LAP errno 22 shows as sysErrno, and its API errno 1 shows as apiErrno.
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
        // The blank "" command fails. With stopOnException false, its message fills slot 1 and
        // "b|c" is still sent.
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
        // The server echoes the service it received, so both answers name LAP99, not LAP07.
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
     * Within the connection limit a call is granted one connection, given back after it. A call that gets no
     * connection, or fails to set one up, gives back none while another call holds one.
     */
    @Test
    public void withinConnectionLimit() throws Exception {
        LapService.configureConcurrentConnections(true, 1, 100, 100);
        // The counters are static and not reset, so compare with the value before.
        int granted = LapService.getGrantedNumberConnections();
        LapService lap = new LapService("localhost", port);
        lap.sendBatch(new String[] {"a", "b"}, "LAP07", 1000, true);
        // Two commands, one grant: the whole batch uses one connection, given back afterwards.
        assertEquals(granted + 1, LapService.getGrantedNumberConnections());
        assertEquals(0, LapService.getCurrentNumberConnections());
        Thread holder;
        // This socket never accepts, yet connecting succeeds, so the holder keeps a connection
        // while it awaits an answer.
        try (ServerSocket silent = new ServerSocket(0)) {
            holder = new Thread(() -> {
                try {
                    new LapService("localhost", silent.getLocalPort()).sendCommand("a", "LAP07", 1000);
                } catch (ConnectionException | LapException ex) {
                    // the connection is closed when the server closes
                }
            });
            holder.start();
            // Wait until the holder's connection counts, so the next call surely meets the limit
            // of 1.
            while (LapService.getCurrentNumberConnections() == 0) {
                Thread.sleep(10);
            }
            try {
                // At the limit, this call is refused after 100 ms. A count of 1 means it gave back
                // nothing.
                lap.sendCommand("a", "LAP07", 1000);
                fail();
            } catch (ConnectionException ce) {
                assertEquals(1, LapService.getCurrentNumberConnections());
            }
            LapService.setMaxNumberConnections(2);
            try {
                // With room for two, this call gets a connection but fails setting it up. The
                // count back at 1 shows it gave back only its own.
                new LapService("localhost", port).sendCommand("a", "LAP07", Integer.MAX_VALUE);
                fail();
            } catch (ConnectionException ce) {
                assertEquals(1, LapService.getCurrentNumberConnections());
            }
        }
        holder.join();
        assertEquals(0, LapService.getCurrentNumberConnections());
    }

    /**
     * At the connection limit a call waits the max connection wait time, then is refused and counted as blocked.
     */
    @Test
    public void atConnectionLimit() throws Exception {
        // With a limit of 0, every call is refused once the 1000 ms wait is over.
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
     * and none within the call's timeout. In a batch that goes on past failures, an answer that comes after
     * the timeout is not taken for the next command's.
     */
    @Test
    public void malformedAnswers() throws Exception {
        // Four zero bytes are a zero length. The empty answer is one field, short of 14.
        assertTrue(answerTo(new byte[] {0, 0, 0, 0}, 0, "a")[0].startsWith(LapService.ERR_TOKENS + ": 1"));
        // The length says 100, but the server shuts its side after 3 bytes.
        assertTrue(answerTo(new byte[] {0, 0, 0, 100, 1, 2, 3}, 0, "a")[0].startsWith(LapService.ERR_LENGTH_RESP + ": length = 3"));
        // The answer comes far past the 100 ms timeout. The second command must fail rather than
        // take it as its own.
        String[] late = answerTo(new byte[] {0, 0, 0, 0}, 5500, "a", "b");
        assertTrue(late[0], late[0].startsWith(LapService.ERR_IO) && late[0].contains("timed out"));
        assertTrue(late[1], late[1].startsWith(LapService.ERR_IO));
    }

    /**
     * Sends a batch that goes on past failures to a plain <code>ServerSocket</code> that reads the first
     * command, waits, answers with the given bytes and closes its side, and returns the batch's responses.
     *
     * @param answer the bytes to answer with
     * @param delay the milliseconds to wait before answering
     * @param commands the commands to send
     *
     * @return the responses, error messages in place of answers
     */
    private static String[] answerTo(byte[] answer, long delay, String... commands) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    // Reads one length-prefixed command and ignores any later ones.
                    in.readFully(new byte[in.readInt()]);
                    Thread.sleep(delay);
                    client.getOutputStream().write(answer);
                    // The client sees end of stream right after the answer bytes.
                    client.shutdownOutput();
                    while (in.read() >= 0) {
                        // wait for the client to close
                    }
                } catch (IOException | InterruptedException ex) {
                    // the client is gone
                }
            }).start();
            return new LapService("localhost", socket.getLocalPort()).sendBatch(commands, "LAP07", 100, false);
        }
    }
}
