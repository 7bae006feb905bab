/*
 * Part of the stand-in gateway (see Gateway): chat rooms and parental control. The public rooms of
 * each category (a negative category holds the Over 18 rooms), the users' private rooms and their
 * members, who is in which room, room and room-private messages through the poll, abuse reports,
 * and each user's parental control password and switch.
 */
package gateway;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import com.jalratro.service.ChatRoom;
import com.jalratro.service.Contact;
import com.jalratro.service.IMMessage;

import unnamed.Serializer;

final class Rooms {

    /** Occupants a room takes; one more is refused as full ("(503"). */
    static final int CAPACITY = 10;

    private static final class Room {
        final int id;
        final String name;
        final int category;
        /** The creator of a private room; 0 for a public room. */
        final int owner;
        final Set<Integer> members = new LinkedHashSet<>();
        /** Who is in the room now, with the nick the others see. */
        final Map<Integer, String> occupants = new LinkedHashMap<>();

        Room(int id, String name, int category, int owner) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.owner = owner;
        }

        /** What the app joins and addresses the room by: lower case, '_' for spaces. */
        String key() {
            return keyOf(name);
        }
    }

    private final Gateway g;
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final Map<Integer, String> parentalPasswords = new HashMap<>();
    private final Set<Integer> parentalOn = new HashSet<>();

    Rooms(final Gateway g) {
        this.g = g;
        for (String[] c : Accounts.CATEGORIES) {
            String label = c[1].toLowerCase();
            int category = Integer.parseInt(c[0]);
            add(new Room(g.nextId(), label + "_chatroom", category, 0));
            add(new Room(g.nextId(), label + "_lounge", category, 0));
            add(new Room(g.nextId(), label + "_after_dark", -category, 0));
        }
        g.ops.put(0, in -> {
            join(g.user(Gateway.i(in)), Gateway.s(in));
            return null;
        });
        g.ops.put(45, in -> leave(Gateway.i(in), Gateway.s(in)));
        g.ops.put(69, in -> leave(Gateway.i(in), Gateway.s(in)));
        g.ops.put(49, in -> {
            say(g.user(Gateway.i(in)), Gateway.s(in), Gateway.s(in));
            return null;
        });
        g.ops.put(39, in -> find(Gateway.i(in), Gateway.i(in), Gateway.s(in)));
        g.ops.put(24, in -> {
            int uid = Gateway.i(in);
            Vector list = new Vector();
            for (Room r : rooms.values()) {
                if (r.owner == uid || r.members.contains(uid)) {
                    list.addElement(record(r));
                }
            }
            return list;
        });
        g.ops.put(31, in -> create(g.user(Gateway.i(in)), Gateway.s(in), Gateway.i(in)));
        g.ops.put(53, in -> {
            int uid = Gateway.i(in);
            Gateway.s(in); // the room's name; the id tells the room
            Room r = owned(uid, Gateway.i(in));
            r.members.clear();
            for (int id : (int[]) Serializer.deserialize(in)) {
                r.members.add(id);
            }
            return null;
        });
        g.ops.put(58, in -> {
            rooms.remove(owned(Gateway.i(in), Gateway.i(in)).id);
            return null;
        });
        g.commands.put("cr_occ", (uid, cmd) -> {
            String[] rows = new String[Accounts.CATEGORIES.length];
            for (int k = 0; k < rows.length; k++) {
                String[] c = Accounts.CATEGORIES[k];
                int id = Integer.parseInt(c[0]);
                rows[k] = id + "|" + c[1] + "|" + occupancy(id) + "|" + occupancy(-id);
            }
            return rows;
        });
        g.commands.put("7", (uid, cmd) -> room(cmd[1]).occupants.values().toArray(new String[0]));
        g.commands.put("8", (uid, cmd) -> {
            User u = byNick(cmd[1]);
            if (u == null) {
                return new String[0];
            }
            Contact c = u.contact();
            return new String[] {c.getDisplayName(), c.getNickname(), c.getMobile()};
        });
        g.commands.put("90", (uid, cmd) -> {
            g.log("abuse report from " + g.user(uid).name + ": " + cmd[2] + " in " + cmd[1]);
            return new String[0];
        });
        g.commands.put("30", (uid, cmd) -> {
            checkParentalPassword(uid, cmd[1]);
            parentalPasswords.put(uid, cmd[1]);
            if ("1".equals(cmd[4])) {
                parentalOn.add(uid);
            } else {
                parentalOn.remove(uid);
            }
            return new String[0];
        });
        g.commands.put("32", (uid, cmd) -> {
            if (!parentalPasswords.containsKey(uid)) {
                throw new Exception("Parental control has not been set up");
            }
            checkParentalPassword(uid, cmd[1]);
            parentalPasswords.put(uid, cmd[2]);
            return new String[0];
        });
        g.names.put(200, (uid, arg) -> {
            User u = byNick(arg[0]);
            if (u == null) {
                throw new Exception("Unknown user " + arg[0]);
            }
            return String.valueOf(u.uid);
        });
    }

    /**
     * A private message to a room nick (op 50 when the address has no '@'): it reaches that
     * occupant marked "[*]", from the room both are in. False when no such room holds both.
     */
    boolean privateMessage(int uid, String nick, String text) throws Exception {
        User to = byNick(nick);
        for (Room r : rooms.values()) {
            if (to != null && r.occupants.containsKey(uid) && r.occupants.containsKey(to.uid)) {
                to.pending.add(message(r, uid, "[*]" + text));
                return true;
            }
        }
        return false;
    }

    private void add(Room r) {
        rooms.put(r.id, r);
    }

    private static String keyOf(String name) {
        return name.toLowerCase().replace(' ', '_');
    }

    private Room lookup(String key) {
        for (Room r : rooms.values()) {
            if (r.key().equals(keyOf(key))) {
                return r;
            }
        }
        return null;
    }

    private Room room(String key) throws Exception {
        return found(lookup(key));
    }

    private static Room found(Room r) throws Exception {
        if (r == null) {
            throw new Exception("No such chat room");
        }
        return r;
    }

    /** A private room of this owner, by id. */
    private Room owned(int uid, int id) throws Exception {
        Room r = found(rooms.get(id));
        if (r.owner != uid) {
            throw new Exception("You are not the owner of this chat room");
        }
        return r;
    }

    private void join(User u, String key) throws Exception {
        Room r = room(key);
        if (r.owner != 0 && r.owner != u.uid && !r.members.contains(u.uid)) {
            throw new Exception("You are not a member of this chat room");
        }
        if (r.owner == 0 && parentalOn.contains(u.uid)) {
            throw new Exception("Blocked by Parental Control");
        }
        if (!r.occupants.containsKey(u.uid) && r.occupants.size() >= CAPACITY) {
            throw new Exception("Service unavailable (503): the chat room is full");
        }
        r.occupants.put(u.uid, nick(u));
    }

    private Object leave(int uid, String key) throws Exception {
        room(key).occupants.remove(uid);
        return null;
    }

    /** A room message reaches every occupant, the sender too, with the sender's nick. */
    private void say(User u, String key, String text) throws Exception {
        Room r = room(key);
        if (!r.occupants.containsKey(u.uid)) {
            throw new Exception("You are not in this chat room");
        }
        for (int id : r.occupants.keySet()) {
            g.user(id).pending.add(message(r, u.uid, text));
        }
    }

    private IMMessage message(Room r, int from, String body) {
        IMMessage m = new IMMessage();
        m.setContactId(from);
        m.setSenderId(from);
        m.setAddresses(new String[] {r.key() + "@chatrooms.example/" + r.occupants.get(from)});
        m.setBody(body);
        m.timestamp = System.currentTimeMillis();
        return m;
    }

    /** op 39: the public rooms of a category (0: of any) whose key holds the text. */
    private Vector find(int uid, int category, String text) throws Exception {
        if (parentalOn.contains(uid)) {
            throw new Exception("Blocked by Parental Control");
        }
        Vector list = new Vector();
        for (Room r : rooms.values()) {
            if (r.owner == 0 && (category == 0 || r.category == category)
                    && r.key().contains(keyOf(text))) {
                list.addElement(record(r));
            }
        }
        return list;
    }

    private Integer create(User u, String name, int category) throws Exception {
        if (lookup(name) != null) {
            throw new Exception("A chat room with that name already exists");
        }
        Room r = new Room(g.nextId(), name, category, u.uid);
        add(r);
        return r.id;
    }

    /** A room as the app lists it: a public room's first member id is its occupant count. */
    private ChatRoom record(Room r) {
        ChatRoom c = new ChatRoom();
        c.setName(r.name);
        c.setRoomId(r.id);
        c.setCategoryId(r.category);
        c.setOwnerId(r.owner);
        c.setMemberIds(r.owner == 0 ? new int[] {r.occupants.size()}
                : r.members.stream().mapToInt(Integer::intValue).toArray());
        if (r.owner != 0) {
            c.setTopic(g.users.get(r.owner).name);
        }
        return c;
    }

    private int occupancy(int category) {
        int n = 0;
        for (Room r : rooms.values()) {
            n += r.owner == 0 && r.category == category ? r.occupants.size() : 0;
        }
        return n;
    }

    private void checkParentalPassword(int uid, String password) throws Exception {
        String set = parentalPasswords.get(uid);
        if (set != null && !set.equals(password)) {
            throw new Exception("Incorrect parental control password");
        }
    }

    private static String nick(User u) {
        return u.name.replace(' ', '_');
    }

    private User byNick(String nick) {
        for (User u : g.users.values()) {
            if (nick(u).equalsIgnoreCase(nick)) {
                return u;
            }
        }
        return null;
    }
}
