package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the game's server, which can't be had: an in-memory HTTP server on the loopback
 * address that speaks shared/protocol.md (sessions and profiles, ranking, rename and recover,
 * online matches and their results). Start: java -cp target/duelo-stubs.jar server.GameServer [port]
 */
public class GameServer {
    static final class User {
        String name, password = "";
        int points;
        byte[] profile;
    }

    static final class Session {
        final String id;
        User user;
        boolean profileUnsent;
        Match match;
        int player;
        boolean startUnsent;

        Session(String id) {
            this.id = id;
        }
    }

    static final class Match {
        final Session[] players = new Session[2];
        final int seed;
        final long created;
        final boolean[] ready = new boolean[2], startUnsent = new boolean[2], timedOut = new boolean[2];
        final long[] lastSeen = new long[2];
        final int[][] pendingShot = new int[2][];
        boolean started, resultApplied;
        int first, turn;
        long turnStart;

        Match(Session waiter, Session other, int seed, long now) {
            players[0] = waiter;
            players[1] = other;
            this.seed = seed;
            created = lastSeen[0] = lastSeen[1] = now;
        }
    }

    private static final int POLL_SECONDS = 2;

    private final HttpServer http;
    private final int turnSeconds;
    private final long replayMargin, goneAfter, matchLength;
    private final Random random = new Random();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, User> usersByProfile = new LinkedHashMap<>();
    private final List<Session> waiting = new ArrayList<>();

    /**
     * @param turnSeconds a player's time to fire, sent to the clients
     * @param replayMargin milliseconds for the shot that passed a turn to land and be replayed: its
     *     player has timed out past this and the turn's seconds, and a timed-out turn is answered no sooner
     * @param goneAfter milliseconds without a request before a player has gone
     * @param matchLength milliseconds before a match's time is over
     */
    public GameServer(int port, int turnSeconds, long replayMargin, long goneAfter, long matchLength) throws IOException {
        this.turnSeconds = turnSeconds;
        this.replayMargin = replayMargin;
        this.goneAfter = goneAfter;
        this.matchLength = matchLength;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, 30, 15000, 90000, 900000);
        System.out.println("Game server stand-in on http://localhost:" + server.port() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            reply = answer(new DataInputStream(exchange.getRequestBody()));
        } catch (IOException | RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private synchronized byte[] answer(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        String id = in.readUTF();
        Map<Integer, Object> request = new HashMap<>();
        for (int n = in.readUnsignedByte(); n > 0; --n) {
            int key = in.readUnsignedByte();
            request.put(key, readValue(in));
        }
        Session session = sessions.get(id);
        if (session == null) {
            Object profile = request.get(1);
            session = startSession(id.isEmpty() ? Long.toHexString(random.nextLong()) : id, profile instanceof byte[] ? (byte[]) profile : null);
        }
        Map<Integer, Object> reply = new LinkedHashMap<>();
        int status = 1, command = 0;
        switch (type) {
            case 1:
                List<User> ranking = new ArrayList<>(usersByProfile.values());
                ranking.sort((a, b) -> b.points - a.points);
                List<Object> entries = new ArrayList<>();
                for (int i = 0; i < Math.min(10, ranking.size()); ++i) {
                    User user = ranking.get(i);
                    entries.add(new String[] { (i + 1) + ". " + user.name, user.name + "\n" + user.points + " pontos" });
                }
                reply.put(0x16, entries);
                break;
            case 2:
                reply.put(0x18, session.user.name + "\n" + session.user.points + " pontos");
                break;
            case 3:
                status = renameOrRecover(session, request);
                break;
            case 4:
                status = search(session, request, reply);
                break;
            case 5:
                command = turn(session, request, reply);
                break;
            case 6:
                Match match = session.match;
                if (match != null && !match.resultApplied && request.get(1) instanceof Integer) {
                    match.resultApplied = true;
                    int loser = ((Integer) request.get(1) & (1 << 21)) != 0 ? 0 : 1;
                    match.players[loser].user.points--;
                    match.players[1 - loser].user.points++;
                }
                break;
        }
        if (type <= 4 && session.profileUnsent) {
            session.profileUnsent = false;
            reply.put(0x14, session.user.profile);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeUTF(session.id);
        out.writeByte(status);
        out.writeByte(command);
        out.writeByte(reply.size());
        for (Map.Entry<Integer, Object> field : reply.entrySet()) {
            out.writeByte(field.getKey());
            writeValue(out, field.getValue());
        }
        return bytes.toByteArray();
    }

    private Session startSession(String id, byte[] profile) {
        Session session = new Session(id);
        User user = profile == null ? null : usersByProfile.get(Arrays.toString(profile));
        if (user == null) {
            user = new User();
            user.name = "Jogador " + (usersByProfile.size() + 1);
            if (profile == null) {
                profile = new byte[16];
                random.nextBytes(profile);
                session.profileUnsent = true;
            }
            user.profile = profile;
            usersByProfile.put(Arrays.toString(profile), user);
        }
        session.user = user;
        sessions.put(id, session);
        return session;
    }

    private int renameOrRecover(Session session, Map<Integer, Object> request) {
        String name = (String) request.get(2), password = (String) request.get(3);
        User named = null;
        for (User user : usersByProfile.values()) {
            if (user.name.equals(name)) {
                named = user;
            }
        }
        if (Integer.valueOf(1).equals(request.get(1))) {
            if (named == null || !named.password.equals(password)) {
                return 0;
            }
            session.user = named;
            session.profileUnsent = true;
            return 1;
        }
        if (name == null || name.isEmpty() || (named != null && named != session.user)) {
            return 0;
        }
        session.user.name = name;
        session.user.password = password == null ? "" : password;
        return 1;
    }

    private int search(Session session, Map<Integer, Object> request, Map<Integer, Object> reply) {
        long now = System.currentTimeMillis();
        if (session.startUnsent) {
            session.startUnsent = false;
            Match match = session.match;
            reply.put(0x15, Arrays.asList(match.players[0].user.name, match.players[1].user.name));
            reply.put(0x16, Arrays.asList(match.players[0].user.points, match.players[1].user.points));
            reply.put(0x17, session.player);
            reply.put(0x18, match.seed);
            return 1;
        }
        waiting.remove(session);
        if (Integer.valueOf(1).equals(request.get(0x14))) {
            return 3;
        }
        if (waiting.isEmpty()) {
            waiting.add(session);
            reply.put(0x15, POLL_SECONDS);
            return 2;
        }
        Session waiter = waiting.remove(0);
        Match match = new Match(waiter, session, random.nextInt(), now);
        waiter.match = session.match = match;
        waiter.player = 0;
        session.player = 1;
        waiter.startUnsent = session.startUnsent = true;
        return search(session, request, reply);
    }

    private int turn(Session session, Map<Integer, Object> request, Map<Integer, Object> reply) {
        long now = System.currentTimeMillis();
        Match match = session.match;
        if (match == null) {
            return 3;
        }
        int me = session.player, other = 1 - me;
        match.lastSeen[me] = now;
        if (now - match.created > matchLength) {
            return 6;
        }
        if (!match.ready[me]) {
            match.ready[me] = true;
            if (match.ready[other]) {
                match.started = true;
                match.startUnsent[0] = match.startUnsent[1] = true;
                match.turn = match.first = random.nextInt(2);
                match.turnStart = now;
            }
        }
        if (match.startUnsent[me]) {
            match.startUnsent[me] = false;
            reply.put(23, match.first);
            reply.put(22, turnSeconds);
            return 5;
        }
        if (match.started && match.turn == me && request.get(1) instanceof Integer) {
            match.pendingShot[other] = new int[] { (Integer) request.get(1), (Integer) request.get(2) };
            match.turn = other;
            match.turnStart = now;
        }
        int[] shot = match.pendingShot[me];
        if (shot != null) {
            match.pendingShot[me] = null;
            reply.put(20, shot[0]);
            reply.put(21, shot[1]);
            reply.put(22, turnSeconds);
            return 1;
        }
        // the margin lets the shot that passed the turn land first
        long waited = now - match.turnStart - replayMargin;
        if (match.started && match.turn == other && waited > 0 && (match.timedOut[other] || waited > turnSeconds * 1000L)) {
            match.timedOut[other] = true;
            match.turn = me;
            match.turnStart = now;
            reply.put(22, turnSeconds);
            return 2;
        }
        if (!match.timedOut[other] && now - match.lastSeen[other] > goneAfter) {
            return 3;
        }
        reply.put(21, POLL_SECONDS);
        return 4;
    }

    private static Object readValue(DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case 'I':
                return in.readInt();
            case 'S':
                return in.readUTF();
            case 'B':
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            default:
                throw new IOException("unknown tag");
        }
    }

    /** Writes a value with its tag; a String[] is a read-only field (label, text), a List a vector. */
    public static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Integer) {
            out.writeByte('I');
            out.writeInt((Integer) value);
        } else if (value instanceof String) {
            out.writeByte('S');
            out.writeUTF((String) value);
        } else if (value instanceof byte[]) {
            out.writeByte('B');
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof String[]) {
            out.writeByte('F');
            out.writeUTF(((String[]) value)[0]);
            out.writeUTF(((String[]) value)[1]);
        } else {
            List<?> values = (List<?>) value;
            out.writeByte('V');
            out.writeShort(values.size());
            for (Object element : values) {
                writeValue(out, element);
            }
        }
    }
}
