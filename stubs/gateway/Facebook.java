/*
 * Stands in for Facebook, which can't be had: the gateway's Facebook bridge is answered from a small
 * in-memory social network. Each app user who connects a Facebook login becomes a member (the first
 * sign-in with a login sets its password); friends, statuses, walls, photos, messages, notifications
 * and friend and event invitations live here, and what one member does the others see. It answers
 * the commands {"200"} to {"211"} and the Status Updates post, chat over op 74 and the poll, and
 * stands in for the site with the member pages "FacebookProfile?id=<login or id>" and two things
 * only the site offers, as text commands: "add.friend <login>" and "create.event
 * <name>,<description>,<type>,<location>,<start>,<end>" (which invites all the creator's friends).
 */
package gateway;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import com.jalratro.service.Contact;
import com.jalratro.service.IMMessage;

final class Facebook {

    static final class Member {
        final int id;
        final String login;
        final String password;
        final String name;
        /** The app user who signed in with this login last. */
        int uid;
        String status = "";
        final Set<Integer> friends = new LinkedHashSet<>();
        final List<String> wall = new ArrayList<>();
        final List<String> notifications = new ArrayList<>();
        /** Upload ids and their bytes. */
        final Map<String, byte[]> photos = new LinkedHashMap<>();
        /** Member ids that asked to be friends, and events this member is invited to. */
        final Set<Integer> friendInvites = new LinkedHashSet<>();
        final Set<Integer> eventInvites = new LinkedHashSet<>();
        final List<Mail> inbox = new ArrayList<>();
        /** The inbox as of the last "xml.get.inbox"; null until then ("not ready"). */
        List<Mail> folder;

        Member(int id, String login, String password, String name) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.name = name;
        }

        String accountId() {
            return id + "@fb.example";
        }
    }

    static final class Mail {
        final int id;
        final Member from;
        final String subject;
        final String body;
        final String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());

        Mail(int id, Member from, String subject, String body) {
            this.id = id;
            this.from = from;
            this.subject = subject;
            this.body = body;
        }
    }

    private final Gateway g;
    private final Map<Integer, Member> members = new LinkedHashMap<>();
    /**
     * The app users' Facebook links: app user id to the member they signed in as last; kept when
     * the app closes the session (op 59), which only takes the member offline.
     */
    private final Map<Integer, Member> links = new HashMap<>();
    private final Set<Member> online = new HashSet<>();
    /** Events by id: creator's name, id, name, description, type, location, start, end. */
    private final Map<Integer, String[]> events = new HashMap<>();
    private final Map<Integer, Member> eventCreators = new HashMap<>();

    Facebook(final Gateway g) {
        this.g = g;
        g.signIns.put("fb", (uid, cmd) -> {
            signIn(uid, cmd[3], cmd[4]);
            return new String[0];
        });
        g.statusPosters.put("fb", (uid, cmd) -> run(uid, "set.status " + cmd[0]));
        g.sessionClosers.add(uid -> online.remove(links.get(uid)));
        g.facebookBuddies = u -> buddies(links.get(u.uid));
        g.commands.put("201", (uid, cmd) -> {
            signIn(uid, cmd[3], cmd[4]);
            return run(uid, cmd[6]);
        });
        g.commands.put("202", (uid, cmd) -> run(uid, cmd[1]));
        g.commands.put("203", (uid, cmd) -> inbox(me(uid), Integer.parseInt(cmd[1])));
        g.commands.put("204", (uid, cmd) -> {
            Member me = me(uid);
            return new String[] {String.valueOf(me.inbox.size()), String.valueOf(me.friends.size()), me.status,
                    countAndIds(me.friendInvites), countAndIds(me.eventInvites)};
        });
        g.commands.put("205", (uid, cmd) -> new String[] {mail(me(uid), cmd[1]).body});
        g.commands.put("206", (uid, cmd) -> {
            Member me = me(uid);
            member(cmd[1]).inbox.add(new Mail(g.nextId(), me, cmd[3], cmd[2]));
            return new String[0];
        });
        g.commands.put("207", (uid, cmd) -> {
            String[] names = new String[cmd.length - 1];
            for (int i = 1; i < cmd.length; i++) {
                names[i - 1] = member(cmd[i]).name;
            }
            return names;
        });
        g.commands.put("208", (uid, cmd) -> {
            Member me = me(uid);
            Member from = member(cmd[2]);
            if (!me.friendInvites.remove(from.id)) {
                throw new Exception("No friend request from " + from.name);
            }
            if (cmd[1].equals("accept")) {
                me.friends.add(from.id);
                from.friends.add(me.id);
            }
            from.notifications.add(me.name + (cmd[1].equals("accept") ? " accepted" : " declined")
                    + " your friend request");
            return new String[0];
        });
        g.commands.put("209", (uid, cmd) -> event(cmd[1]));
        g.commands.put("210", (uid, cmd) -> {
            Member me = me(uid);
            String[] e = event(cmd[2]);
            if (!me.eventInvites.remove(Integer.valueOf(e[1]))) {
                throw new Exception("No invitation to " + e[2]);
            }
            eventCreators.get(Integer.valueOf(e[1])).notifications.add(me.name
                    + (cmd[1].equals("accept") ? " is attending " : " is not attending ") + e[2]);
            return new String[0];
        });
        g.commands.put("211", (uid, cmd) -> {
            Member me = me(uid);
            me.wall.add(me.name + ": " + cmd[1]);
            return new String[0];
        });
        g.ops.put(74, in -> {
            Member me = me(Gateway.i(in));
            Member to = friend(me, Gateway.s(in));
            IMMessage m = new IMMessage();
            m.setContactId(me.id);
            m.setAddresses(new String[] {me.accountId()});
            m.setSenderId(me.uid);
            m.setBody(Gateway.s(in));
            m.timestamp = System.currentTimeMillis();
            g.user(to.uid).pending.add(m);
            return null;
        });
        g.web.put("FacebookProfile", (q, body) -> Gateway.text(page(member(q.get("id")))));
    }

    /**
     * The first sign-in with a login makes it a member; later ones must give its password, and a
     * refused one leaves the app user signed out.
     */
    private void signIn(int uid, String login, String password) throws Exception {
        User u = g.user(uid);
        Member m = byLogin(login);
        if (m == null) {
            m = new Member(g.nextId(), login, password, u.fullName().length() > 0 ? u.fullName() : u.name);
            members.put(m.id, m);
        } else if (!m.password.equals(password)) {
            online.remove(links.remove(uid));
            throw new Exception("Facebook refused the sign-in: wrong e-mail or password");
        }
        m.uid = uid;
        links.put(uid, m);
        online.add(m);
    }

    private Member byLogin(String login) {
        for (Member m : members.values()) {
            if (m.login.equalsIgnoreCase(login)) {
                return m;
            }
        }
        return null;
    }

    private Member me(int uid) throws Exception {
        Member m = links.get(uid);
        if (m == null) {
            throw new Exception("Not signed in to Facebook");
        }
        return m;
    }

    /** A member by account id, id, login or name. */
    private Member member(String who) throws Exception {
        String id = who.indexOf('@') > 0 ? who.substring(0, who.indexOf('@')) : who;
        for (Member m : members.values()) {
            if (String.valueOf(m.id).equals(id) || m.login.equalsIgnoreCase(who) || m.name.equals(who)) {
                return m;
            }
        }
        throw new Exception("No Facebook user " + who);
    }

    private Member friend(Member me, String who) throws Exception {
        Member m = member(who);
        if (!me.friends.contains(m.id)) {
            throw new Exception(m.name + " is not your friend on Facebook");
        }
        return m;
    }

    /** The text commands of the Facebook API: a verb, then its arguments. */
    private String[] run(int uid, String text) throws Exception {
        Member me = me(uid);
        String[] w = (text + "  ").split(" ", 3);
        String rest = text.indexOf(' ') == -1 ? "" : text.substring(text.indexOf(' ') + 1);
        String msg = w[2].trim();
        List<String> out = new ArrayList<>();
        switch (w[0]) {
            case "set.status":
                me.status = rest;
                break;
            case "post.to.wall":
                Member to = friend(me, w[1]);
                to.wall.add(me.name + ": " + msg);
                to.notifications.add(me.name + " wrote on your wall: " + msg);
                break;
            case "wall.to.wall":
                to = friend(me, w[1]);
                to.wall.add(me.name + " > " + to.name + ": " + msg);
                me.wall.add(me.name + " > " + to.name + ": " + msg);
                to.notifications.add(me.name + " wrote on your wall: " + msg);
                break;
            case "do.poke":
                friend(me, w[1]).notifications.add(me.name + " poked you");
                break;
            case "send.notification":
                friend(me, w[1]).notifications.add(me.name + ": " + msg);
                break;
            case "upload.photo":
                Gateway.Upload up = g.uploads.get(rest);
                if (up == null || up.uid != uid) {
                    throw new Exception("No uploaded photo " + rest);
                }
                me.photos.put(rest, g.uploads.remove(rest).data);
                break;
            case "get.friends":
                for (int id : me.friends) {
                    Member f = members.get(id);
                    out.add(f.accountId() + "," + f.name + "," + f.status);
                }
                break;
            case "get.buddylist":
                for (int id : me.friends) {
                    if (online.contains(members.get(id))) {
                        out.add(members.get(id).accountId());
                    }
                }
                break;
            case "xml.getNotifications":
                out.addAll(me.notifications);
                break;
            case "xml.get.inbox":
                me.folder = new ArrayList<>(me.inbox);
                break;
            case "add.friend":
                Member f = member(rest);
                if (f == me || me.friends.contains(f.id)) {
                    throw new Exception(f.name + " is already your friend");
                }
                f.friendInvites.add(me.id);
                break;
            case "create.event":
                String[] e = rest.split(",", 6);
                if (e.length < 6) {
                    throw new Exception("An event needs a name, description, type, location, start and end");
                }
                int id = g.nextId();
                events.put(id, new String[] {me.name, String.valueOf(id), e[0], e[1], e[2], e[3], e[4], e[5]});
                eventCreators.put(id, me);
                for (int friend : me.friends) {
                    members.get(friend).eventInvites.add(id);
                }
                break;
            default:
                throw new Exception("Unknown Facebook command " + w[0]);
        }
        return out.toArray(new String[0]);
    }

    /** "n,id,id…": the count, then the ids. */
    private static String countAndIds(Set<Integer> ids) {
        StringBuilder sb = new StringBuilder(String.valueOf(ids.size()));
        for (int id : ids) {
            sb.append(',').append(id);
        }
        return sb.toString();
    }

    /**
     * The newest n messages of the folder fetched by "xml.get.inbox", one row each:
     * "id,subject,from id,from name,date,preview"; none while the folder is not fetched yet.
     */
    private String[] inbox(Member me, int n) {
        List<String> rows = new ArrayList<>();
        for (int i = me.folder == null ? -1 : me.folder.size() - 1; i >= 0 && rows.size() < n; i--) {
            Mail m = me.folder.get(i);
            String preview = m.body.length() > 40 ? m.body.substring(0, 40) : m.body;
            rows.add(m.id + "," + m.subject.replace(',', ' ') + "," + m.from.id + "," + m.from.name.replace(',', ' ')
                    + "," + m.date + "," + preview.replace(',', ' '));
        }
        return rows.toArray(new String[0]);
    }

    private Mail mail(Member me, String id) throws Exception {
        for (Mail m : me.inbox) {
            if (String.valueOf(m.id).equals(id)) {
                return m;
            }
        }
        throw new Exception("No such message");
    }

    private String[] event(String id) throws Exception {
        String[] e = events.get(Integer.valueOf(id));
        if (e == null) {
            throw new Exception("No such event");
        }
        return e;
    }

    /** The poll's Facebook buddy list: every friend, addresses[0] "0" while offline. */
    private Vector buddies(Member me) {
        Vector list = new Vector();
        for (int id : me == null ? new LinkedHashSet<Integer>() : me.friends) {
            Member f = members.get(id);
            Contact c = new Contact();
            c.setAccountId(f.accountId());
            c.setDisplayName(f.name);
            c.setNickname(f.status);
            c.setMobile("");
            c.setAddresses(new String[] {online.contains(f) ? "1" : "0"});
            c.setId(f.id);
            list.addElement(c);
        }
        return list;
    }

    /** The member's page on the site: name, status, friends, wall and photos. */
    private String page(Member m) {
        StringBuilder sb = new StringBuilder(m.name + "\nStatus: " + m.status + "\nFriends:");
        for (int id : m.friends) {
            sb.append(' ').append(members.get(id).name).append(';');
        }
        sb.append("\nWall:");
        for (String post : m.wall) {
            sb.append("\n  ").append(post);
        }
        sb.append("\nPhotos:");
        for (Map.Entry<String, byte[]> p : m.photos.entrySet()) {
            sb.append("\n  ").append(p.getKey()).append(" (").append(p.getValue().length).append(" bytes)");
        }
        return sb.toString() + "\n";
    }
}
