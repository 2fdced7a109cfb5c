/*
 * Runs a loopback HttpServer on a free port. Its handler decodes each request with Wire.read,
 * stores it, and answers 200 with the next queued reply, written by Wire.write. Tests queue
 * replies before starting the MIDlet, then check both the bytes the MIDlet sent and what
 * NetMessage decoded. The request list is copy-on-write because the handler adds to it on the
 * server's thread while the test reads it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** NetMessage's bytes, against a server in the test that records each request and sends the reply queued for it. */
public class NetMessageTest {
    private final List<Wire.Message> requests = new CopyOnWriteArrayList<>();
    private final Deque<Wire.Message> replies = new ArrayDeque<>();
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(Wire.read(exchange.getRequestBody(), false));
            // A length of 0 makes HttpServer send the body chunked, with no length given up front.
            exchange.sendResponseHeaders(200, 0);
            Wire.write(exchange.getResponseBody(), replies.poll(), true);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static Wire.Message reply(int kind, String session, int status, int command) {
        Wire.Message reply = new Wire.Message();
        reply.type = kind;
        reply.session = session;
        reply.status = status;
        reply.command = command;
        return reply;
    }

    @Test
    public void requestFieldsAreEncodedAndEveryKindOfReplyValueIsDecoded() throws Exception {
        // One reply carries every tag: an int, a string and bytes, and at 0x16 a list holding an
        // int, a string, bytes and a two-string array that arrives as an InputField.
        replies.add(reply(5, "s1", 2, 1).with(20, -7).with(0x18, "texto").with(0x17, new byte[] { 1, 2, 3 })
                .with(0x16, Arrays.asList(4, "a", new byte[] { 9 }, new String[] { "1. Ana", "Ana\n3 pontos" })));
        Phone.startToMainMenu(url);
        NetMessage[] answered = new NetMessage[1];
        // handleError keeps the message only when it came back without error, which ends the wait
        // below.
        Widget from = new Widget(50) {
            public boolean handleError(NetMessage message, Throwable error) {
                answered[0] = error == null ? message : null;
                return true;
            }
        };
        NetMessage message = new NetMessage(5, from, true);
        message.putInt(1, -300);
        message.putString(2, "nome");
        message.putBytes(3, new byte[] { 4, 5 });
        Phone.canvas.openDialog(from, message);
        Phone.await("reply", () -> answered[0] != null);

        Wire.Message request = requests.get(0);
        assertEquals(5, request.type);
        // The first request of a fresh MIDlet carries an empty session.
        assertEquals("", request.session);
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(request.fields.keySet().stream().sorted().toArray()));
        assertEquals(-300, request.fields.get(1));
        assertEquals("nome", request.fields.get(2));
        assertArrayEquals(new byte[] { 4, 5 }, (byte[]) request.fields.get(3));

        assertEquals(Arrays.asList(5, 2, 1), Arrays.asList(message.kind, message.status, message.command));
        assertEquals(-7, message.getInt(20, 0));
        // A missing key falls back to the default, and a missing string to null.
        assertEquals(99, message.getInt(21, 99));
        assertEquals("texto", message.getString(0x18));
        assertNull(message.getString(0x19));
        assertArrayEquals(new byte[] { 1, 2, 3 }, message.getBytes(0x17));
        Vector<?> values = message.getVector(0x16);
        assertEquals(4, values.elementAt(0));
        assertEquals("a", values.elementAt(1));
        assertArrayEquals(new byte[] { 9 }, (byte[]) values.elementAt(2));
        InputField entry = (InputField) values.elementAt(3);
        assertEquals("1. Ana", entry.label);
        assertEquals("Ana\n3 pontos", entry.getText());
        // The InputField decoded from the list is read-only, so edit refuses without showing a
        // TextBox.
        assertFalse(entry.edit(Phone.canvas));
    }

    @Test
    public void theFirstReplysSessionGoesWithLaterRequestsAndTheDeviceFieldsOnlyBeforeIt() throws Exception {
        List<String[]> one = Arrays.<String[]>asList(new String[] { "1. Ana", "Ana" });
        // The first reply sets the session to abc; the later xyz ids must not replace it.
        replies.add(reply(1, "abc", 1, 0).with(0x16, one));
        replies.add(reply(1, "xyz", 1, 0).with(0x16, one));
        replies.add(reply(1, "xyz", 1, 0).with(0x16, one));
        Phone.startToMainMenu(url);
        for (int i = 0; i < 3; ++i) {
            // Only the first pass meets the go-online prompt, state 43; each pass opens an entry
            // and returns to the main menu.
            Phone.choose(i == 0 ? 2 : 0);
            if (i == 0) {
                Phone.await("Fique online", () -> Phone.screen().state == 43);
                Phone.press(Phone.FIRE);
            }
            Phone.await("entry", () -> "1. Ana".equals(Phone.title()));
            Phone.press(Phone.FIRE);
            Phone.await("main menu", () -> Phone.screen().state == 3);
        }
        assertEquals(Arrays.asList("", "abc", "abc"), Arrays.asList(requests.get(0).session, requests.get(1).session, requests.get(2).session));
        // Fields 2 and 3 go only in the first request, the one sent without a session.
        assertEquals("1.2.0", requests.get(0).fields.get(2));
        assertEquals(26, requests.get(0).fields.get(3));
        assertEquals(0, requests.get(1).fields.size());
    }
}
