/*
 * Stands in for Twitter, which can't be had: part of the stand-in gateway (see Gateway). App users
 * who connect a Twitter login are its accounts (the first sign-in with a name creates it with that
 * password); tweets, direct messages, blocks and unfollows are real state here, and timelines,
 * friends, followers and trends are computed from it. With no follow command in the app, every
 * account follows every other until it unfollows or blocks. Avatars and pictures are served as web
 * pages through the proxy; the avatar is a plain square generated in the account's colour.
 */
package gateway;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import com.jalratro.service.Contact;

final class Twitter {

    static final String AVATARS = "http://avatars.twitter.example/profile/TwitterAvatar?id=";
    static final String PICTURES = "http://pics.twitter.example/p/TwitterPicture?id=";
    static final String SEARCH = "http://search.twitter.example/TwitterSearch?q=";

    static final class Account {
        final int id;
        final String name;
        final String password;
        final Set<Integer> unfollowed = new HashSet<>();
        final Set<Integer> blocked = new HashSet<>();

        Account(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    static final class Post {
        final int id;
        final Account from;
        final Account to;
        final String text;
        final long time = System.currentTimeMillis();
        /** Direct messages only: gone from the sender's Sent Box, from the recipient's Inbox. */
        boolean goneFromSent;
        boolean goneFromInbox;

        Post(int id, Account from, Account to, String text) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    private final Gateway g;
    /** Accounts by lower-case screen name. */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** The account each user is signed in to, by uid. */
    private final Map<Integer, Account> sessions = new HashMap<>();
    /** Tweets and direct messages, newest first. */
    private final List<Post> tweets = new ArrayList<>();
    private final List<Post> messages = new ArrayList<>();
    /** Uploads already posted by the picture site that takes the login with the upload. */
    private final Set<String> uploadsPosted = new HashSet<>();

    Twitter(final Gateway g) {
        this.g = g;
        g.signIns.put("twitter", (uid, cmd) -> signIn(uid, cmd[3], cmd[4]));
        g.statusPosters.put("twitter", (uid, cmd) -> {
            tweet(me(uid), cmd[0]);
            return new String[0];
        });
        g.sessionClosers.add(sessions::remove);
        // Friends: an empty Vector while signed out (the app polls until there is one), a
        // single String for "no friends".
        g.ops.put(65, in -> {
            Account me = sessions.get(Gateway.i(in));
            Vector friends = new Vector();
            if (me == null) {
                return friends;
            }
            for (Account a : accounts.values()) {
                if (follows(me, a)) {
                    Contact c = new Contact();
                    c.setAccountId(a.name);
                    c.setDisplayName(a.name);
                    c.setAddresses(new String[] {String.valueOf(a.id), AVATARS + a.id});
                    friends.addElement(c);
                }
            }
            if (friends.isEmpty()) {
                friends.addElement("empty");
            }
            return friends;
        });
        g.commands.put("500", (uid, cmd) -> {
            Account me = me(uid);
            return statuses(t -> t.from == me || follows(me, t.from));
        });
        g.commands.put("501", (uid, cmd) -> followers(me(uid)));
        g.commands.put("502", (uid, cmd) -> {
            me(uid);
            return statuses(t -> true);
        });
        g.commands.put("503", (uid, cmd) -> {
            update(me(uid), cmd[1]);
            return new String[0];
        });
        g.commands.put("504", (uid, cmd) -> {
            Account me = me(uid);
            return statuses(t -> t.from == me);
        });
        g.commands.put("505", (uid, cmd) -> directMessages(me(uid), true));
        g.commands.put("506", (uid, cmd) -> directMessages(me(uid), false));
        g.commands.put("507", (uid, cmd) -> {
            me(uid);
            return new String[0];
        });
        g.commands.put("508", (uid, cmd) -> {
            me(uid);
            return trends();
        });
        g.commands.put("509", (uid, cmd) -> {
            me(uid);
            String q = cmd[1].toLowerCase();
            String[] found = statuses(t -> String.valueOf(t.from.id).equals(q) || t.text.toLowerCase().contains(q));
            return found.length == 1 ? new String[0] : found;
        });
        g.web.put("TwitterAvatar", (q, body) -> new Gateway.Reply(200, "image/png", avatar(q.get("id"))));
        g.web.put("TwitterPicture", (q, body) -> {
            Gateway.Upload u = g.uploads.get(q.get("id"));
            return u == null ? new Gateway.Reply(404, "text/plain", new byte[0])
                    : new Gateway.Reply(200, "image/jpeg", u.data);
        });
    }

    private String[] signIn(int uid, String name, String password) throws Exception {
        g.user(uid);
        Account a = accounts.get(name.toLowerCase());
        if (a == null) {
            a = new Account(g.nextId(), name, password);
            accounts.put(name.toLowerCase(), a);
            g.log("twitter: new account " + name);
        } else if (!a.password.equals(password)) {
            throw new Exception("Twitter refused the sign-in: wrong user name or password");
        }
        sessions.put(uid, a);
        return new String[0];
    }

    private Account me(int uid) throws Exception {
        Account a = sessions.get(uid);
        if (a == null) {
            throw new Exception("You are not signed in to Twitter");
        }
        postPictures();
        return a;
    }

    private static boolean follows(Account a, Account b) {
        return a != b && !a.unfollowed.contains(b.id) && !a.blocked.contains(b.id) && !b.blocked.contains(a.id);
    }

    private Account account(String id) throws Exception {
        for (Account a : accounts.values()) {
            if (String.valueOf(a.id).equals(id)) {
                return a;
            }
        }
        throw new Exception("No such Twitter user");
    }

    private void tweet(Account from, String text) {
        tweets.add(0, new Post(g.nextId(), from, null, text));
        g.log("twitter: " + from.name + " tweets " + text);
    }

    /** The text commands of {"503", command}. */
    private void update(Account me, String command) throws Exception {
        String[] w = command.split(" ", 2);
        String arg = w.length > 1 ? w[1] : "";
        if (w[0].equals("update.status")) {
            tweet(me, arg);
        } else if (w[0].equals("new.message")) {
            String[] to = arg.split(" ", 2);
            Account a = account(to[0]);
            if (!follows(a, me)) {
                throw new Exception(a.name + " does not follow you, so you can't send a direct message");
            }
            messages.add(0, new Post(g.nextId(), me, a, to.length > 1 ? to[1] : ""));
            g.log("twitter: direct message from " + me.name + " to " + a.name);
        } else if (w[0].equals("do.block")) {
            me.blocked.add(account(arg).id);
        } else if (w[0].equals("do.unfollow")) {
            me.unfollowed.add(account(arg).id);
        } else if (w[0].equals("del.status")) {
            if (!tweets.removeIf(t -> String.valueOf(t.id).equals(arg) && t.from == me)) {
                throw new Exception("You can only delete your own tweets");
            }
        } else if (w[0].equals("del.message")) {
            for (Post m : messages) {
                if (String.valueOf(m.id).equals(arg)) {
                    m.goneFromSent |= m.from == me;
                    m.goneFromInbox |= m.to == me;
                }
            }
        } else if (w[0].equals("upload.picture")) {
            // "<upload id> 1 <status>": the picture site tweets the status with the picture's link.
            String[] p = arg.split(" ", 3);
            if (g.uploads.get(p[0]) == null) {
                throw new Exception("No such picture");
            }
            tweet(me, (p.length > 2 ? p[2] + " " : "") + PICTURES + p[0]);
        } else {
            throw new Exception("Twitter command " + w[0] + " is not supported");
        }
    }

    /**
     * The other picture site takes the Twitter login and status with the upload itself (tu, tp,
     * ts) and tweets when it has the picture.
     */
    private void postPictures() {
        for (Map.Entry<String, Gateway.Upload> e : g.uploads.entrySet()) {
            Map<String, String> q = e.getValue().query;
            Account a = q.get("tu") == null ? null : accounts.get(q.get("tu").toLowerCase());
            if (a != null && a.password.equals(q.get("tp")) && uploadsPosted.add(e.getKey())) {
                tweet(a, q.get("ts") + " " + PICTURES + e.getKey());
            }
        }
    }

    /** A record list: the count, then per tweet 7, userId, screenName, name, avatar, text, when, id. */
    private String[] statuses(Predicate<Post> which) {
        List<String> r = new ArrayList<>();
        r.add("");
        int n = 0;
        for (Post t : tweets) {
            if (which.test(t)) {
                record(r, t.from, t);
                n++;
            }
        }
        r.set(0, String.valueOf(n));
        return r.toArray(new String[0]);
    }

    /** The accounts that follow me, each with its latest tweet. */
    private String[] followers(Account me) {
        List<String> r = new ArrayList<>();
        r.add("");
        int n = 0;
        for (Account a : accounts.values()) {
            if (follows(a, me)) {
                record(r, a, tweets.stream().filter(t -> t.from == a).findFirst().orElse(null));
                n++;
            }
        }
        r.set(0, String.valueOf(n));
        return r.toArray(new String[0]);
    }

    private static void record(List<String> r, Account a, Post t) {
        r.add("7");
        r.add(String.valueOf(a.id));
        r.add(a.name);
        r.add(a.name);
        r.add(AVATARS + a.id);
        r.add(t == null ? "" : t.text);
        r.add(t == null ? "" : ago(t.time));
        r.add(t == null ? "0" : String.valueOf(t.id));
    }

    /** Inbox or Sent Box: the count, then per message 5, other user's id, name, text, when, id. */
    private String[] directMessages(Account me, boolean inbox) {
        List<String> r = new ArrayList<>();
        r.add("");
        int n = 0;
        for (Post m : messages) {
            if (inbox ? m.to == me && !m.goneFromInbox : m.from == me && !m.goneFromSent) {
                Account other = inbox ? m.from : m.to;
                r.add("5");
                r.add(String.valueOf(other.id));
                r.add(other.name);
                r.add(m.text);
                r.add(ago(m.time));
                r.add(String.valueOf(m.id));
                n++;
            }
        }
        r.set(0, String.valueOf(n));
        return r.toArray(new String[0]);
    }

    /** The hashtags of the tweets, most used first: the count, then name and link. */
    private String[] trends() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Post t : tweets) {
            for (String word : t.text.split("\\s+")) {
                if (word.length() > 1 && word.startsWith("#")) {
                    counts.merge(word, 1, Integer::sum);
                }
            }
        }
        if (counts.isEmpty()) {
            return new String[0];
        }
        List<String> r = new ArrayList<>();
        r.add(String.valueOf(counts.size()));
        counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> {
            r.add(e.getKey());
            r.add(SEARCH + "%23" + e.getKey().substring(1));
        });
        return r.toArray(new String[0]);
    }

    private static String ago(long time) {
        long mins = (System.currentTimeMillis() - time) / 60000;
        return mins < 60 ? mins + " mins ago" : mins < 1440 ? mins / 60 + " hours ago" : mins / 1440 + " days ago";
    }

    /** A plain square in a colour of the account's own. */
    private static byte[] avatar(String id) throws Exception {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D pen = image.createGraphics();
        pen.setColor(Color.getHSBColor((Integer.parseInt(id) * 0.37f) % 1f, 0.6f, 0.9f));
        pen.fillRect(0, 0, 24, 24);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
