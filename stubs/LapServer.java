/*
 * Stand-in for the LAP server, which can't be had here: a small LAP server for trying and testing the client.
 * It speaks the LAP protocol as LapService writes and reads it, and answers each request with the service and
 * command it received as data (API errno 0); a blank command gets an error answer.
 *
 * Start: java stubs/LapServer.java PORT   (port 0: any free port; the port listened on is the first line printed)
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The <code>LapServer</code> class listens on a port and serves each connection on its own thread, answering
 * every request on it until the client closes.
 */
public class LapServer {

    /**
     * Starts the server on the port given as the first argument.
     *
     * @param args the port to listen on
     *
     * @throws IOException if the port can't be listened on
     */
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println(server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    /**
     * Answers each request on the connection until the client closes it.
     *
     * @param socket the client connection
     */
    private static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                // the last byte is a '\0' that is not rolled: host|ip|user|0|timeout|service|command
                String[] fields = new String(roll(request, false), 0, request.length - 1).split("\\|", 7);
                byte[] answer = roll(answer(fields[5], fields[6]).getBytes(), true);
                out.writeInt(answer.length);
                out.write(answer);
                out.flush();
            }
        } catch (EOFException eof) {
            // the client closed the connection
        } catch (IOException ioEx) {
            System.err.println(ioEx);
        }
    }

    /**
     * Builds the answer text: 14 fields, field 2 the API errno, 5 the LAP errno, 6 the LAP error string,
     * 13 and on the data.
     *
     * @param service the service the request addressed
     * @param command the command the request carried
     *
     * @return the answer text
     */
    private static String answer(String service, String command) {
        if (command.trim().isEmpty()) {
            return String.join("|", "LAP", "0", "1", "0", "0", "22", "Blank command", "0", "0", "0", "0", "0", "0", "");
        }
        return String.join("|", "LAP", "0", "0", "0", "0", "0", "", "0", "0", "0", "0", "0", "0", service + "|" + command);
    }

    /**
     * Rolls the bytes left, or unrolls them right, by 1, 2, 3, 4, 5, 6, 0, 1, ... bits, as the LAP protocol does.
     *
     * @param bytes the bytes
     * @param left <code>true</code> to roll left, <code>false</code> to unroll right
     *
     * @return the rolled bytes
     */
    private static byte[] roll(byte[] bytes, boolean left) {
        byte[] result = new byte[bytes.length];
        for (int x = 0; x < result.length; x++) {
            int s = (x + 1) % 7;
            int b = bytes[x] & 0xFF;
            result[x] = (byte) (left ? (b << s) | (b >> (8 - s)) : (b >> s) | (b << (8 - s)));
        }
        return result;
    }
}
