/*
 * Part of the stand-in gateway (see Gateway): instant messages, texts into another user's Inbox,
 * SMS sent through the service, nudges, accounts on other messengers and the file-send page.
 * The other messengers can't be reached; each is stood in for by the Jalratro users registered
 * with it: two contacts who both registered "msn" see each other online there.
 */
package gateway;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jalratro.service.Contact;
import com.jalratro.service.IMMessage;
import com.jalratro.service.Message;

final class Messaging {

    private final Gateway g;
    /** Each user's log-in on other messengers: uid → transport → user name there. */
    private final Map<Integer, Map<String, String>> logins = new HashMap<>();
    /** Files sent through the file page, by id. */
    final Map<String, byte[]> files = new HashMap<>();

    Messaging(final Gateway g) {
        this.g = g;
        g.ops.put(50, in -> {
            chat(g.user(Gateway.i(in)), Gateway.s(in), Gateway.s(in));
            return null;
        });
        g.ops.put(88, in -> {
            User from = g.user(Gateway.i(in));
            Message m = (Message) unnamed.Serializer.deserialize(in);
            Message sent = Contacts.message(g, from, 2, m.getSubject(), m.getText());
            g.user(m.recipientId).deliver(sent);
            return null;
        });
        g.ops.put(90, in -> sms(Gateway.i(in), Gateway.s(in), Gateway.s(in)));
        g.commands.put("2", (uid, cmd) -> {
            nudge(g.user(uid), cmd[1]);
            return new String[0];
        });
        g.ops.put(30, in -> {
            User u = g.user(Gateway.i(in));
            String name = Gateway.s(in);
            Gateway.s(in);
            logins.computeIfAbsent(u.uid, k -> new HashMap<>()).put(Gateway.s(in), name);
            rosterChanged(u);
            return null;
        });
        g.commands.put("rmtrans", (uid, cmd) -> {
            logins.getOrDefault(uid, new HashMap<>()).remove(cmd[1]);
            rosterChanged(g.user(uid));
            return new String[0];
        });
        g.messengerRoster = this::roster;
        g.web.put("index.jsp", (q, body) -> body.length == 0 ? page(q.get("fs")) : upload(q.get("fs"), body));
        g.web.put("GetFile", (q, body) -> {
            byte[] data = files.get(q.get("f").substring(0, q.get("f").indexOf('_')));
            return data == null ? new Gateway.Reply(404, "text/plain", new byte[0])
                    : new Gateway.Reply(200, "application/octet-stream", data);
        });
    }

    /**
     * op 50: "name@jalratro.example" is a user by name; "login%host@msn.jalratro.example" the
     * user with that log-in on msn, and the message then comes from the sender's msn address; a
     * bare room nick is a private message in the room both are in.
     */
    private void chat(User from, String to, String text) throws Exception {
        int at = to.indexOf('@');
        if (at == -1 && g.rooms.privateMessage(from.uid, to, text)) {
            return;
        }
        String local = at == -1 ? to : to.substring(0, at);
        String transport = at == -1 ? "jalratro" : to.substring(at + 1).split("\\.")[0];
        User target = null;
        String sender = from.address();
        if (transport.equals("jalratro")) {
            target = g.byName(local.replace('_', ' '));
        } else {
            for (Map.Entry<Integer, Map<String, String>> e : logins.entrySet()) {
                if (local.replace('%', '@').equals(e.getValue().get(transport))) {
                    target = g.users.get(e.getKey());
                }
            }
            sender = address(logins.get(from.uid).get(transport), transport);
        }
        if (target == null || !target.online()) {
            throw new Exception(local.replace('_', ' ') + " is not online");
        }
        IMMessage m = new IMMessage();
        m.setContactId(from.uid);
        m.setSenderId(from.uid);
        m.setAddresses(new String[] {sender});
        m.setBody(text);
        m.timestamp = System.currentTimeMillis();
        target.pending.add(m);
    }

    /**
     * op 90: a negative caller id names the recipient by user id, otherwise by number. A user's
     * number gets it in their Inbox; any other number in the log. Answers the SMS count.
     */
    private Integer sms(int uid, String recipient, String text) throws Exception {
        User from = g.user(Math.abs(uid));
        User to = uid < 0 ? g.user(Integer.parseInt(recipient)) : g.byMsisdn(recipient);
        if (to != null) {
            to.deliver(Contacts.message(g, from, 3, "SMS", text));
        } else {
            g.log("SMS to " + recipient + ": " + text);
        }
        return (text.length() + 159) / 160;
    }

    /** {"2", name, "0"}: a nudge into the user's Inbox, and an SMS to their phone. */
    private void nudge(User from, String name) throws Exception {
        User to = g.byName(name.replace('_', ' '));
        if (to == null) {
            throw new Exception(name + " is not a registered user");
        }
        if (to.acceptNudges == 1) {
            throw new Exception(to.name + " does not accept nudges");
        }
        to.deliver(Contacts.message(g, from, 2, "Nudge", "wants to chat with you"));
        if (to.msisdn.length() > 0) {
            g.log("SMS to " + to.msisdn + ": " + from.name + " nudged you on Jalratro");
        }
    }

    /** The user's online contacts on the messengers both registered. */
    private Vector roster(User u) {
        Vector roster = new Vector();
        Map<String, String> mine = logins.getOrDefault(u.uid, new HashMap<>());
        for (int id : u.contacts) {
            User c = g.users.get(id);
            Map<String, String> theirs = logins.getOrDefault(id, new HashMap<>());
            for (String transport : mine.keySet()) {
                if (c.online() && theirs.containsKey(transport)) {
                    Contact k = c.contact();
                    k.setAccountId(address(theirs.get(transport), transport));
                    k.setDisplayName(theirs.get(transport));
                    roster.addElement(k);
                }
            }
        }
        return roster;
    }

    /** The next poll of the user, and of those who have them as a contact, resends the roster. */
    private void rosterChanged(User u) {
        for (User v : g.users.values()) {
            if (v == u || v.contacts.contains(u.uid)) {
                v.rosterSent = null;
            }
        }
    }

    private static String address(String login, String transport) {
        return login.replace('@', '%') + "@" + transport + ".jalratro.example";
    }

    /** The page the app opens to send a file: fs is "senderId_contactId_contactName". */
    private Gateway.Reply page(String fs) throws Exception {
        String[] f = fs.split("_", 3);
        return new Gateway.Reply(200, "text/html", ("<html><body><h3>Send a file to " + f[2] + "</h3>"
                + "<form method=\"post\" enctype=\"multipart/form-data\" action=\"index.jsp?fs="
                + java.net.URLEncoder.encode(fs, "UTF-8") + "\"><input type=\"file\" name=\"file\">"
                + "<input type=\"submit\" value=\"Send\"></form></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The form's file (multipart: the body starts with its delimiter line) goes into the
     * contact's Inbox as a file message whose text is the download link without "http://".
     */
    private Gateway.Reply upload(String fs, byte[] body) throws Exception {
        String[] f = fs.split("_", 3);
        User from = g.user(Integer.parseInt(f[0]));
        User to = g.user(Integer.parseInt(f[1]));
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = raw.substring(0, raw.indexOf("\r\n"));
        int start = raw.indexOf("\r\n\r\n") + 4;
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(raw.substring(0, start));
        byte[] data = Arrays.copyOfRange(body, start, raw.indexOf("\r\n" + delimiter, start));
        String id = String.valueOf(g.nextId());
        files.put(id, data);
        from.fileBytes += data.length;
        String link = "127.0.0.1:" + g.port() + "/jalratro_fs/GetFile?f=" + id + "_" + (name.find() ? name.group(1) : "file");
        to.deliver(Contacts.message(g, from, 5, "File from " + from.name, link));
        g.log("file " + id + " (" + data.length + " bytes) from " + from.name + " to " + to.name);
        return Gateway.text("Your file has been sent to " + to.name);
    }
}
