package com.qihoo.push.connection;

import static com.qihoo.push.PushWire.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qihoo.push.parser.MessageParser;
import com.qihoo.push.transport.MessageCallback;
import com.qihoo.pushsdk.message.MessageEntry;
import com.qihoo.pushsdk.message.PushMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The push server here is the test's own socket on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NioConnectionTest {
    /**
     * Holds the events in order: the channel, "sent/expired <id>" strings, "disconnected" and
     * message lists.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Counted down once the test has written the server's answer, or at once in tests that write
     * nothing, so that onSent does not wait its 5 s.
     */
    private final CountDownLatch serverWritten = new CountDownLatch(1);
    private final MessageCallback callback = new MessageCallback() {
        public void onConnected(SocketChannel channel) { events.add(channel); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onSent(PushMessage message, boolean success) {
            events.add("sent " + message.getProperty("id"));
            try {
                serverWritten.await(5, TimeUnit.SECONDS); // the connection reads again once the server has written
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt(); // the connection's stop: its loop ends
            }
        }
        public void onMessages(List<PushMessage> messages) { events.add(messages); }
        public void onExpired(String id, boolean expired) { events.add("expired " + id); }
    };
    private ServerSocket server;
    private NioConnection connection;
    private Socket peer;
    private SocketChannel channel;

    @Before
    public void connect() throws Exception {
        new MessageParser().clear();
        server = new ServerSocket();
        // A small receive buffer, so the 8 MiB write cannot be taken at once.
        server.setReceiveBufferSize(4096);
        // Port 0 picks any free port, and the backlog of 1 is enough for a single connection at a
        // time.
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 1);
        connection = new NioConnection(callback, new MessageParser());
        connection.start(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
        peer = server.accept();
        // onConnected must be the first event; its channel is the one the tests write through.
        channel = (SocketChannel) next();
    }

    @After
    public void close() throws Exception {
        connection.stop();
        peer.close();
        server.close();
    }

    private Object next() throws InterruptedException {
        // Returns null when nothing arrives within 5 s, which the assertions then fail on.
        return events.poll(5, TimeUnit.SECONDS);
    }

    private PushMessage request(int op, String id, long timeout) {
        PushMessage m = new PushMessage((short) 5, (short) op);
        m.setProperty("id", id);
        // The timeout is the time sendTask waits for an answer before onExpired.
        m.timeout = timeout;
        m.callback = callback;
        return m;
    }

    @Test
    public void sendsMessageReceivesTheLastAnswerAndHearsServerHangUp() throws Exception {
        // 8 << 20 = 8,388,608 bytes. The values repeat every 251 bytes, which is not a power of
        // two, so misplaced or repeated parts make the arrays differ.
        byte[] big = new byte[8 << 20]; // more than the socket takes at once: written in parts
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i % 251);
        }
        PushMessage login = request(2, "7", 0);
        login.setProperty("token", "t1");
        login.addEntry(new MessageEntry(9L, 3, big));
        connection.enqueueWrite(channel, login);

        DataInputStream in = new DataInputStream(peer.getInputStream());
        assertEquals(5, in.readShort());
        assertEquals(2, in.readShort());
        byte[] props = new byte[in.readShort()];
        in.readFully(props);
        // The properties are written as "key:value\n" lines in the order they were set.
        assertEquals("id:7\ntoken:t1\n", new String(props, "UTF-8"));
        // The entries' length is 16 + content: 8 for the id, 4 for the type and 4 for the content
        // length.
        assertEquals(16 + big.length, in.readInt());
        assertEquals(9L, in.readLong());
        assertEquals(3, in.readInt());
        byte[] content = new byte[in.readInt()];
        in.readFully(content);
        assertArrayEquals(big, content);
        // onSent comes only after the whole message has been written.
        assertEquals("sent 7", next());

        peer.getOutputStream().write(message(6, "id:7\naddr1:10.0.0.1:443\n"));
        peer.shutdownOutput(); // the server's last answer comes with the end of the stream
        serverWritten.countDown();
        List<?> messages = (List<?>) next();
        PushMessage answer = (PushMessage) messages.get(0);
        assertEquals("7", answer.getProperty("id"));
        assertEquals("10.0.0.1:443", answer.getProperty("addr1"));
        // The end of the stream is reported as a disconnect only after the messages read before
        // it.
        assertEquals("disconnected", next());
    }

    @Test
    public void startingAgainKeepsTheNewConnection() throws Exception {
        serverWritten.countDown();
        // Starting again while connected opens a second connection, which the server accepts
        // below.
        connection.start(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
        try (Socket second = server.accept()) {
            Object renewed = next();
            assertTrue(String.valueOf(renewed), renewed instanceof SocketChannel);
            // A write on the renewed channel must reach the second socket, whose first short is
            // the 5.
            connection.enqueueWrite((SocketChannel) renewed, request(4, "8", 0));
            assertEquals("sent 8", next());
            assertEquals(5, new DataInputStream(second.getInputStream()).readShort());
        }
    }

    @Test
    public void aFailedWriteIsADisconnect() throws Exception {
        channel.shutdownOutput(); // the next write on it fails
        connection.enqueueWrite(channel, request(4, "9", 0));
        // The failed write is reported through onDisconnected.
        assertEquals("disconnected", next());
    }

    @Test
    public void unansweredTaskExpiresCancelledAndClearedOnesDoNot() throws Exception {
        // The task is removed by clearTasks and "acked" by cancelTask, so neither may expire.
        connection.sendTask(request(4, "cleared", 100));
        connection.clearTasks();
        connection.sendTask(request(4, "ping", 100));
        connection.sendTask(request(4, "acked", 100));
        connection.cancelTask("acked");
        connection.sendTask(request(4, "later", 300));

        List<Object> seen = new ArrayList<>();
        // Stops at the 300 ms expiry. By then "ping" (100 ms) has also expired, so seen holds
        // exactly those two events if nothing else was reported.
        while (!seen.contains("expired later")) {
            Object e = next();
            assertTrue("no expiry in time: " + seen, e != null);
            seen.add(e);
        }
        assertEquals(2, seen.size());
        assertTrue(seen.contains("expired ping"));
    }
}
