/*
 * Part of the stand-in gateway (see Gateway): e-mail, standing in for the gateway's mail service
 * and for the outside POP3/IMAP and SMTP servers of the users' own ("My Email") accounts. It is one
 * in-memory mail network: mail sent to an address lands in that address's mailbox, a user's
 * service mailbox (<name>@chatline-mail.example) or any other address; nothing leaves the machine.
 * An outside account signs in with its address (or a user name at the mail server's domain); its
 * first sign-in opens it with that password. A service mailbox signs in with the user's password.
 */
package gateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.jalratro.service.Message;

final class Mail {

    static final String DOMAIN = "@chatline-mail.example";

    /** One mail in a mailbox; its id is also the Message status and text the app keys it by. */
    static final class Letter {
        final int id;
        final String from;
        final String subject;
        final String body;
        final long time = System.currentTimeMillis();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        /** Headers already handed to the service mailbox's phone ({"400"}); body read over POP. */
        boolean fetched;
        boolean read;

        Letter(int id, String from, String subject, String body) {
            this.id = id;
            this.from = from;
            this.subject = subject;
            this.body = body;
        }
    }

    private final Gateway g;
    /** By lower-case address. */
    private final Map<String, List<Letter>> boxes = new HashMap<>();
    /** Outside accounts' passwords, by address. */
    private final Map<String, String> passwords = new HashMap<>();
    /** Mail server settings users saved, by the address's domain. */
    private final Map<String, String[]> setups = new HashMap<>();
    /** "<session> <address>" for each mailbox a session signed in to with the account settings (index 6). */
    private final java.util.Set<String> sessions = new java.util.HashSet<>();
    /** The ids the last op 22 handed to each user, marked fetched by {"400"}. */
    private final Map<Integer, List<Integer>> handed = new HashMap<>();

    Mail(final Gateway g) {
        this.g = g;
        g.ops.put(86, in -> {
            User u = g.user(Gateway.i(in));
            send(service(u), Gateway.s(in), Gateway.s(in), Gateway.s(in), null, null);
            return null;
        });
        g.commands.put("401", (uid, cmd) -> {
            send(service(g.user(uid)), cmd[1], cmd[2], cmd[3], cmd[4], upload(cmd[5]));
            return new String[0];
        });
        g.ops.put(22, in -> {
            User u = g.user(-Gateway.i(in));
            Vector list = new Vector();
            List<Integer> ids = new ArrayList<>();
            for (Letter l : box(service(u))) {
                if (!l.fetched) {
                    list.addElement(header(l));
                    ids.add(l.id);
                }
            }
            handed.put(u.uid, ids);
            return list;
        });
        g.commands.put("400", (uid, cmd) -> {
            List<Integer> ids = handed.remove(uid);
            for (Letter l : box(service(g.user(uid)))) {
                l.fetched |= ids != null && ids.contains(l.id);
            }
            return new String[0];
        });
        g.names.put(7, (uid, arg) -> letter(service(g.user(uid)), arg[0]).body);
        g.commands.put("402", (uid, cmd) -> {
            remove(service(g.user(uid)), cmd, 1);
            return new String[0];
        });
        g.ops.put(4, in -> {
            String[] s = Gateway.strings(in);
            return fetch(signIn(s), s);
        });
        g.ops.put(27, in -> {
            String[] s = Gateway.strings(in);
            Letter l = letter(signIn(s), Gateway.s(in));
            l.read = true;
            return l.body;
        });
        g.ops.put(8, in -> {
            String[] s = Gateway.strings(in);
            String address = signIn(s);
            String[] ids = Gateway.strings(in);
            if ("true".equals(s[10])) {
                remove(address, ids, 0);
            }
            return null;
        });
        g.ops.put(89, in -> {
            String[] smtp = Gateway.strings(in);
            signIn(smtp[0], smtp[1], smtp[2]);
            for (Object o : (Vector) unnamed.Serializer.deserialize(in)) {
                Message m = (Message) o;
                // {to} or {to, attachment id, file name}
                String[] r = m.getRecipients();
                boolean file = r.length > 2;
                send(smtp[4], r[0], m.getSubject(), m.getText(), file ? r[2] : null, file ? upload(r[1]) : null);
            }
            return null;
        });
        g.searches.put("saveEmailSetup", (uid, a) -> {
            setups.put(domain(a[0]), new String[] {domain(a[0]), a[1], "0".equals(a[3]) ? "110" : "143", a[2], "25",
                "0".equals(a[3]) ? "POP3" : "IMAP", a[3]});
            return new Vector();
        });
        g.searches.put("getEmailSetup", (uid, a) -> {
            String[] setup = setups.get(domain(a[0]));
            Vector v = new Vector();
            for (int k = 0; setup != null && k < setup.length; k++) {
                v.addElement(setup[k]);
            }
            return v;
        });
        // A work user (own address at the company domain, see User.email) reads it as a work
        // account, with the login the mail network holds for it.
        g.searches.put("getEmailLogin", (uid, a) -> {
            String address = service(g.user(uid));
            if (!passwords.containsKey(address)) {
                throw new Exception("No e-mail account for " + address);
            }
            Vector v = new Vector();
            v.addElement(address);
            v.addElement(passwords.get(address));
            v.addElement("");
            return v;
        });
        g.web.put("GetEmailAttachment", (q, body) -> {
            String box;
            if (q.containsKey("pop")) {
                // The account settings without the password: a mailbox this session signed in to.
                String[] s = q.get("pop").split(",");
                box = address(s[0], s[2]);
                if (!sessions.contains(s[6] + " " + box)) {
                    return new Gateway.Reply(403, "text/plain", "Not signed in".getBytes("UTF-8"));
                }
            } else {
                box = service(g.user(Integer.parseInt(q.get("uid"))));
            }
            byte[] data = letter(box, q.get("id")).files.get(q.get("fn"));
            if (data == null) {
                return new Gateway.Reply(404, "text/plain", "No such attachment".getBytes("UTF-8"));
            }
            return new Gateway.Reply(200, "application/octet-stream", data);
        });
    }

    /** The user's own address: the service mailbox, or a work user's company mailbox. */
    static String service(User u) {
        return u.email().split(";")[0].toLowerCase();
    }

    /** The user whose service mailbox this is, or null. */
    private User owner(String address) {
        return g.byName(address.substring(0, address.indexOf('@')).replace('_', ' '));
    }

    private List<Letter> box(String address) {
        List<Letter> box = boxes.get(address);
        if (box == null) {
            box = new ArrayList<>();
            boxes.put(address, box);
        }
        return box;
    }

    private static String domain(String address) {
        return address.substring(address.indexOf('@') + 1).toLowerCase();
    }

    /**
     * Signs in to a mailbox at a mail server: a login without '@' is a user at the server's domain
     * (the server's name without its first part). Answers the mailbox's address.
     */
    private String signIn(String login, String password, String server) throws Exception {
        String address = address(login, server);
        String known = passwords.get(address);
        if (address.endsWith(DOMAIN)) {
            User u = owner(address);
            known = u == null ? null : u.password;
        } else if (known == null) {
            passwords.put(address, known = password);
        }
        if (!password.equals(known)) {
            throw new Exception("Cannot sign in to " + server + ": wrong user name or password");
        }
        return address;
    }

    private static String address(String login, String server) {
        return (login.indexOf('@') != -1 ? login : login + "@" + server.substring(server.indexOf('.') + 1)).toLowerCase();
    }

    /** Signs in with the account settings the app sends, for the session at index 6 too. */
    private String signIn(String[] s) throws Exception {
        String address = signIn(s[0], s[1], s[2]);
        sessions.add(s[6] + " " + address);
        return address;
    }

    /** Delivers to every address of the "a;b;" list, or to none when one is not a mailbox. */
    private void send(String from, String to, String subject, String body, String file, byte[] data)
            throws Exception {
        List<String> rcpts = new ArrayList<>();
        for (String a : to.split("[;,]")) {
            a = a.trim().toLowerCase();
            if (a.length() == 0) {
                continue;
            }
            if (a.indexOf('@') < 1 || a.endsWith(DOMAIN) && owner(a) == null) {
                throw new Exception("Unknown recipient: " + a);
            }
            rcpts.add(a);
        }
        for (String a : rcpts) {
            Letter l = new Letter(g.nextId(), from, subject, body);
            if (file != null) {
                l.files.put(file, data);
            }
            box(a).add(l);
            g.log("mail " + l.id + " from " + from + " to " + a + ": " + subject
                    + (file == null ? "" : " [" + file + ", " + data.length + " bytes]"));
        }
    }

    private static Message header(Letter l) {
        Message m = new Message();
        m.setId(l.id);
        m.setKind(7);
        m.setSender(l.from);
        m.setSubject(l.subject);
        m.setText(String.valueOf(l.id));
        m.setTimestamp(l.time);
        m.setRecipients(l.files.isEmpty() ? null : l.files.keySet().toArray(new String[0]));
        return m;
    }

    /** What the phone posted to the upload page under this id. */
    private byte[] upload(String id) throws Exception {
        Gateway.Upload up = g.uploads.get(id);
        if (up == null) {
            throw new Exception("Attachment not found");
        }
        return up.data;
    }

    private Letter letter(String address, String id) throws Exception {
        for (Letter l : box(address)) {
            if (String.valueOf(l.id).equals(id)) {
                return l;
            }
        }
        throw new Exception("This email is no longer on the server");
    }

    private void remove(String address, String[] ids, int from) {
        List<String> gone = java.util.Arrays.asList(ids).subList(from, ids.length);
        for (Iterator<Letter> it = box(address).iterator(); it.hasNext();) {
            if (gone.contains(String.valueOf(it.next().id))) {
                it.remove();
            }
        }
    }

    /**
     * A POP3/IMAP fetch with the download options the app sends: the last days (s[7]), unread
     * only (s[8]), at most s[9] mails, newest first.
     */
    private Vector fetch(String address, String[] s) {
        long since = System.currentTimeMillis() - Long.parseLong(s[7]) * 86400000L;
        Vector list = new Vector();
        List<Letter> box = box(address);
        for (int k = box.size() - 1; k >= 0 && list.size() < Integer.parseInt(s[9]); k--) {
            Letter l = box.get(k);
            if (l.time >= since && !(l.read && "true".equals(s[8]))) {
                list.addElement(header(l));
            }
        }
        return list;
    }
}
