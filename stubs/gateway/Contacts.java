/*
 * Part of the stand-in gateway (see Gateway): the server-side contact list (add, delete, back up
 * and restore), the directory search and invitations.
 */
package gateway;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import com.jalratro.service.Message;

final class Contacts {

    private final Gateway g;
    /** The contact list blob each user backed up (op 3), by uid. */
    private final Map<Integer, byte[]> backups = new HashMap<>();

    Contacts(final Gateway g) {
        this.g = g;
        g.ops.put(1, in -> add(g.user(Gateway.i(in)), Gateway.s(in), Gateway.i(in)));
        g.ops.put(7, in -> {
            g.user(Gateway.i(in)).contacts.remove(Gateway.i(in));
            return null;
        });
        g.ops.put(3, in -> {
            backups.put(g.user(Gateway.i(in)).uid, (byte[]) unnamed.Serializer.deserialize(in));
            return null;
        });
        g.ops.put(20, in -> backups.get(g.user(Gateway.i(in)).uid));
        g.ops.put(85, in -> search(Gateway.s(in), Gateway.s(in), Gateway.s(in), Gateway.s(in)));
        g.ops.put(87, in -> invite(g.user(Gateway.i(in)), Gateway.s(in), Gateway.b(in)));
    }

    /**
     * op 1: the query is "target[||message]"; id -1 looks the target up by user name (or, failing
     * that, by mobile number), -10 by mobile number, and a positive id is the user id. The target
     * joins the caller's list; unless the caller is already on theirs, a contact request (with
     * the message, if any) goes to their Inbox. Null when there is no such user.
     */
    private Object add(User u, String query, int id) throws Exception {
        String[] parts = split(query);
        User target = id > 0 ? g.users.get(id) : id == -10 ? g.byMsisdn(parts[0]) : g.byName(parts[0]);
        if (target == null && id == -1) {
            target = g.byMsisdn(parts[0]);
        }
        if (target == null) {
            return null;
        }
        u.contacts.add(target.uid);
        if (!target.contacts.contains(u.uid)) {
            String text = parts[1].length() > 0 ? parts[1]
                    : u.name + " has added you as a contact. Add them to your contacts to chat.";
            target.deliver(message(g, u, 2, "Contact request", text));
        }
        return target.contact();
    }

    /** op 85: activated users matching every non-empty field; names by prefix, any case. */
    private Vector search(String name, String first, String surname, String mobile) {
        Vector found = new Vector();
        String digits = mobile.replaceFirst("^0+", "");
        if (name.length() + first.length() + surname.length() + digits.length() == 0) {
            return found;
        }
        for (User u : g.users.values()) {
            if (u.activated && starts(u.name, name) && starts(u.first, first) && starts(u.surname, surname)
                    && (digits.length() == 0 || u.msisdn.endsWith(digits))) {
                found.addElement(u.contact());
            }
        }
        return found;
    }

    /**
     * op 87: false when the number is a user's (the app then adds them); otherwise the invitation
     * goes out by SMS, with the inviter's name and number when they chose to share them.
     */
    private Boolean invite(User u, String numberAndText, boolean useDetails) {
        String[] parts = split(numberAndText);
        if (g.byMsisdn(parts[0]) != null) {
            return Boolean.FALSE;
        }
        String text = (useDetails ? u.name + " (" + u.msisdn + ")" : "A friend") + " invites you to join Jalratro"
                + (parts[1].length() > 0 ? ": " + parts[1] : "");
        g.log("SMS to " + parts[0] + ": " + text);
        return Boolean.TRUE;
    }

    /** An Inbox message from a user, with a new id: kind 2 text, 3 SMS, 5 file. */
    static Message message(Gateway g, User from, int kind, String subject, String text) {
        Message m = new Message();
        m.setId(g.nextId());
        m.setSender(from.name);
        m.setSenderId(from.uid);
        m.setKind(kind);
        m.setSubject(subject);
        m.setText(text);
        m.setTimestamp(System.currentTimeMillis());
        return m;
    }

    /** "a||b" as {a, b}; b is "" without "||". */
    static String[] split(String s) {
        int at = s.indexOf("||");
        return at == -1 ? new String[] {s, ""} : new String[] {s.substring(0, at), s.substring(at + 2)};
    }

    private static boolean starts(String value, String prefix) {
        return value.toLowerCase().startsWith(prefix.toLowerCase());
    }
}
