/*
 * Stand-in for the Jalratro gateway server, which can't be had. It answers the app's RPC calls
 * (RemoteChatClient over GatewayTransport: an HTTP POST of service key, operation code and Serializer
 * arguments) from in-memory state, and, as the JVM's HTTP proxy, the web requests the app makes to
 * fixed host names. It listens on 127.0.0.1 only. Each feature registers its operations here from
 * its own class; nothing is canned: every answer comes from what the users did.
 */
package gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.Serializer;

public final class Gateway {

    /** One RPC operation: reads its arguments in the caller's order, returns the reply. */
    public interface Op {
        Object call(DataInputStream args) throws Exception;
    }

    /** One command of a multiplexed operation (op 14, 15 or 16), keyed by its name. */
    public interface Command {
        Object run(int uid, String[] cmd) throws Exception;
    }

    /** One web endpoint, keyed by the last segment of the request path. */
    public interface Web {
        Reply serve(Map<String, String> query, byte[] body) throws Exception;
    }

    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    final Map<Integer, Op> ops = new HashMap<>();
    /** op 16 runCommand, by cmd[0]. */
    final Map<String, Command> commands = new HashMap<>();
    /** op 14 runNamedCommand, by command name; the args array is passed as cmd. */
    final Map<String, Command> searches = new HashMap<>();
    /** op 15 getText, by code; cmd is {arg}. */
    final Map<Integer, Command> names = new HashMap<>();
    final Map<String, Web> web = new HashMap<>();
    /**
     * Outside services the gateway bridges to ("fb", "twitter"): sign-in, by service, run for
     * {"200", user, password, serviceUser, servicePassword, service}; a status post, run for
     * {text}; and what to do when the app closes a user's outside sessions (op 59).
     */
    final Map<String, Command> signIns = new HashMap<>();
    final Map<String, Command> statusPosters = new HashMap<>();
    final List<java.util.function.IntConsumer> sessionClosers = new ArrayList<>();
    /** The user's Facebook buddy list for the poll (empty until the Facebook stand-in sets it). */
    java.util.function.Function<User, Vector> facebookBuddies = u -> new Vector();
    /** The user's online contacts on other messengers, added to the poll's roster. */
    java.util.function.Function<User, Vector> messengerRoster = u -> new Vector();
    /** The chat rooms, which also take op 50's private messages to a room nick. */
    Rooms rooms;

    /** Files posted to the FacebookPhotoUpload page, by the id it answered. */
    public static final class Upload {
        public final int uid;
        public final byte[] data;
        public final Map<String, String> query;

        Upload(int uid, byte[] data, Map<String, String> query) {
            this.uid = uid;
            this.data = data;
            this.query = query;
        }
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Upload> uploads = new HashMap<>();
    /** What the stand-in would have sent or done outside (SMS, e-mail, calls), for runs and tests. */
    public final List<String> log = new ArrayList<>();

    private int lastId = 1000;
    private HttpServer server;

    public Gateway() {
        new Accounts(this);
        new Contacts(this);
        rooms = new Rooms(this);
        new Messaging(this);
        new Facebook(this);
        new Voice(this);
        new Billing(this);
        new Extras(this);
        new Location(this);
        new Mail(this);
        commands.put("200", (uid, cmd) -> dispatch(signIns, cmd[5], uid, cmd));
        // Status Updates: sign in with the stored service login, then post.
        commands.put("status", (uid, cmd) -> {
            dispatch(signIns, cmd[3], uid, new String[] {"200", "", "", cmd[1], cmd[2], cmd[3]});
            return dispatch(statusPosters, cmd[3], uid, new String[] {cmd[4]});
        });
        ops.put(59, in -> {
            int uid = i(in);
            for (java.util.function.IntConsumer c : sessionClosers) {
                c.accept(uid);
            }
            return null;
        });
        // Photos and attachments are posted here first; the id answered is what the app then
        // names in its mail, Facebook or Twitter command.
        web.put("FacebookPhotoUpload", (q, body) -> {
            String id = String.valueOf(nextId());
            uploads.put(id, new Upload(Integer.parseInt(q.get("uid")), body, q));
            log("upload " + id + ": " + body.length + " bytes from " + q.get("uid"));
            return text(id);
        });
        new Twitter(this);
    }

    static Reply text(String s) throws IOException {
        return new Reply(200, "text/plain", s.getBytes("UTF-8"));
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 picks a free one). */
    public static Gateway start(int port) throws IOException {
        Gateway g = new Gateway();
        g.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        g.server.createContext("/", g::handle);
        g.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway");
            t.setDaemon(true);
            return t;
        }));
        g.server.start();
        System.out.println("[gateway] listening on 127.0.0.1:" + g.port());
        return g;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Starts the stand-in on the port given first, then the main class given next with the
     * remaining arguments (the emulator, for the README's start command).
     */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        if (args.length > 1) {
            Method main = Class.forName(args[1]).getMethod("main", String[].class);
            main.invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
        }
    }

    synchronized int nextId() {
        return ++lastId;
    }

    public synchronized void log(String line) {
        log.add(line);
        System.out.println("[gateway] " + line);
    }

    /** The user with this id; a refused call for an unknown one. */
    public User user(int uid) throws Exception {
        User u = users.get(uid);
        if (u == null) {
            throw new Exception("Unknown user");
        }
        return u;
    }

    public User byName(String name) {
        for (User u : users.values()) {
            if (u.name.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    public User byMsisdn(String msisdn) {
        for (User u : users.values()) {
            if (msisdn.length() > 0 && msisdn.equals(u.msisdn)) {
                return u;
            }
        }
        return null;
    }

    static int i(DataInputStream in) throws Exception {
        return ((Integer) Serializer.deserialize(in)).intValue();
    }

    static String s(DataInputStream in) throws Exception {
        return (String) Serializer.deserialize(in);
    }

    static boolean b(DataInputStream in) throws Exception {
        return ((Boolean) Serializer.deserialize(in)).booleanValue();
    }

    static String[] strings(DataInputStream in) throws Exception {
        return (String[]) Serializer.deserialize(in);
    }

    private void handle(HttpExchange x) throws IOException {
        Reply reply;
        try {
            URI uri = x.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = readAll(x.getRequestBody());
            Web w = web.get(endpoint);
            if (w != null) {
                synchronized (this) {
                    reply = w.serve(query(uri.getRawQuery()), body);
                }
            } else if ("POST".equals(x.getRequestMethod())) {
                reply = new Reply(200, "application/octet-stream", rpc(body));
            } else {
                reply = new Reply(404, "text/plain", ("No such page: " + uri).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
        x.getResponseHeaders().set("Content-Type", reply.type);
        x.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = x.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    /** Runs one call; a refused call goes back as status 1 and the text the app shows. */
    byte[] rpc(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int op = -1;
        try {
            in.readInt();
            op = in.readInt();
            Op handler = ops.get(op);
            if (handler == null) {
                throw new Exception("Operation " + op + " is not supported");
            }
            Object result;
            synchronized (this) {
                result = handler.call(in);
            }
            out.writeByte(0);
            out.write(Serializer.serialize(result));
        } catch (Exception e) {
            if (op != 38) {
                System.out.println("[gateway] op " + op + " refused: " + e.getMessage());
            }
            bytes.reset();
            out.writeByte(1);
            out.writeUTF(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return bytes.toByteArray();
    }

    /** Runs a multiplexed command from the table, or refuses an unknown one. */
    static Object dispatch(Map<?, Command> table, Object key, int uid, String[] cmd) throws Exception {
        Command c = table.get(key);
        if (c == null) {
            throw new Exception("Command " + key + " is not supported");
        }
        return c.run(uid, cmd);
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Vector vector(List<?> items) {
        return new Vector<Object>(items);
    }
}
