/*
 * Encodes and decodes the binary messages of the game's protocol, so that a test can post requests
 * and read replies as a client would, or write replies itself. A message is a type byte and a
 * modified-UTF session string. A reply then adds a status byte and a command byte. Both end with a
 * one-byte field count and, per field, a key byte and a tagged value. Values are written through
 * GameServer.writeValue, while reading has its own decoder that also handles the field and vector
 * tags.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.GameServer;

/** The bytes of shared/protocol.md, for a test that plays the server's or another client's side. */
final class Wire {
    /** A message: the type (or the kind of a reply), the session, status, command and fields. */
    static final class Message {
        int type, status, command;
        String session = "";
        /**
         * Insertion order is kept, so fields go on the wire in the order with() added them.
         */
        final Map<Integer, Object> fields = new LinkedHashMap<>();

        Message with(int key, Object value) {
            fields.put(key, value);
            return this;
        }
    }

    /** Sends a request as another client does and returns the reply. */
    static Message post(String url, int type, String session, Object... keysAndValues) throws IOException {
        Message request = new Message();
        request.type = type;
        request.session = session;
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // keysAndValues must alternate an Integer key and its value.
            request.with((Integer) keysAndValues[i], keysAndValues[i + 1]);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The request carries no status or command, but the reply is read with both.
        write(connection.getOutputStream(), request, false);
        return read(connection.getInputStream(), true);
    }

    static void write(OutputStream stream, Message message, boolean reply) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(message.type);
        out.writeUTF(message.session);
        if (reply) {
            out.writeByte(message.status);
            out.writeByte(message.command);
        }
        // writeByte keeps only the low 8 bits, so the field count and each key must be at most
        // 255.
        out.writeByte(message.fields.size());
        for (Map.Entry<Integer, Object> field : message.fields.entrySet()) {
            out.writeByte(field.getKey());
            GameServer.writeValue(out, field.getValue());
        }
        stream.write(bytes.toByteArray());
        // Closes the caller's stream, which ends the request body.
        stream.close();
    }

    static Message read(InputStream stream, boolean reply) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        Message message = new Message();
        // Unsigned reads give back 0 to 255, matching what writeByte wrote.
        message.type = in.readUnsignedByte();
        message.session = in.readUTF();
        if (reply) {
            message.status = in.readUnsignedByte();
            message.command = in.readUnsignedByte();
        }
        for (int n = in.readUnsignedByte(); n > 0; --n) {
            int key = in.readUnsignedByte();
            message.fields.put(key, readValue(in));
        }
        return message;
    }

    /**
     * Each value starts with a one-byte tag naming its encoding.
     */
    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 'I':
                return in.readInt();
            case 'S':
                return in.readUTF();
            case 'B':
                // Four-byte length, then exactly that many bytes; readFully throws EOFException if
                // the stream ends first.
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            case 'F':
                // Two UTF strings, label then text.
                return new String[] { in.readUTF(), in.readUTF() };
            case 'V':
                List<Object> values = new ArrayList<>();
                // A short count, then that many tagged values, read recursively, so vectors can
                // nest.
                for (int n = in.readShort(); n > 0; --n) {
                    values.add(readValue(in));
                }
                return values;
            default:
                throw new IOException("unknown tag " + tag);
        }
    }
}
