/*
 * Part of the stand-in gateway (see Gateway): registration, activation, log-in, the poll, the
 * Inbox, profile and settings, credit (it is also the billing side, and grants none), help texts.
 */
package gateway;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import com.jalratro.im.JalratroEvents;
import com.jalratro.service.Message;
import com.jalratro.service.UserInbox;

final class Accounts {

    /** Chat room categories: id and label. */
    static final String[][] CATEGORIES = {{"1", "General"}, {"2", "Sport"}, {"3", "Music"}, {"4", "Dating"}};

    private static final String[][] HELP = {
        {"0", "Pick a row to open it. Connect goes online; Customize Menu chooses and orders the rows."},
        {"1", "Your Inbox holds voice, text, file and nudge messages. Open one to read it, Delete to remove it."},
        {"2", "Voice Chat: choose a contact, record your message and it is sent when you stop."},
        {"3", "Messengers: register an account for a transport to chat with its contacts."},
        {"4", "Chat rooms: pick a category or one of your private rooms, then chat with everyone in it."},
        {"6", "SMS: choose a contact or type a number, write the text and Send."},
        {"8", "Call-back: enter the number and the gateway calls you both."},
        {"9", "Contacts: add people by user name or phone number; back up and restore the list."},
        {"10", "Recharge with a voucher PIN or by premium SMS."},
        {"11", "GPS: share your position with chosen contacts and look up theirs on the map."},
        {"12", "Direct calls: the number is dialled through the gateway's prefix."},
        {"14", "Extras: content links, fax to e-mail and more."},
        {"15", "Phone calls: dial a number or a contact, or ask for a call-back."},
        {"16", "System shows the server time and lets you set your time zone, media size and suspend timeout."},
        {"17", "Account shows your details and the balances held for your account."},
        {"18", "Settings: sharing your details, incoming message sounds, voice chat replies and nudges."},
        {"19", "Data usage shows this session's and this month's transfers."},
        {"20", "Facebook: sign in to chat with friends, post and read your messages."},
        {"21", "Email: read, write and sync your mail."},
        {"22", "Twitter: sign in to read timelines, tweet and send direct messages."},
        {"24", "Chat: pick an online contact and type your message."},
        {"26", "iSpy: allow contacts to locate you and locate them."},
        {"27", "My Email: set up your own mail account, then sync."},
        {"28", "Status Updates: write once, post to Facebook and Twitter."},
    };

    private final Gateway g;
    private final Random random = new Random();

    Accounts(final Gateway g) {
        this.g = g;
        g.ops.put(14, in -> {
            int uid = Gateway.i(in);
            return Gateway.dispatch(g.searches, Gateway.s(in), uid, Gateway.strings(in));
        });
        g.ops.put(15, in -> {
            int uid = Gateway.i(in);
            int code = Gateway.i(in);
            return Gateway.dispatch(g.names, code, uid, new String[] {Gateway.s(in)});
        });
        g.ops.put(16, in -> {
            int uid = Gateway.i(in);
            String[] cmd = Gateway.strings(in);
            return Gateway.dispatch(g.commands, cmd[0], uid, cmd);
        });
        g.ops.put(81, in -> null);
        g.ops.put(83, in -> register(Gateway.s(in), Gateway.s(in), Gateway.s(in), Gateway.s(in),
                Gateway.s(in), Gateway.s(in)));
        g.ops.put(42, in -> {
            activate(g.user(Gateway.i(in)), Gateway.s(in));
            return null;
        });
        g.ops.put(78, in -> login(Gateway.s(in), Gateway.s(in)));
        g.ops.put(26, in -> {
            Vector list = new Vector();
            for (int id : g.user(Gateway.i(in)).contacts) {
                list.addElement(g.user(id).contact());
            }
            return list;
        });
        g.ops.put(95, in -> {
            User u = g.user(Gateway.i(in));
            u.first = Gateway.s(in);
            u.surname = Gateway.s(in);
            String email = Gateway.s(in);
            // "<service mailbox>;<address>" from the settings, the bare address from the registration.
            int semi = email.indexOf(';');
            u.personalEmail = semi != -1 ? email.substring(semi + 1) : email.indexOf("@chatline-mail.example") != -1 ? "" : email;
            return null;
        });
        g.ops.put(94, in -> {
            g.user(Gateway.i(in)).shareDetails = Gateway.b(in);
            return null;
        });
        g.ops.put(38, in -> poll(g.user(Gateway.i(in)), Gateway.i(in), Gateway.strings(in)));
        g.ops.put(23, in -> {
            UserInbox inbox = new UserInbox();
            inbox.entries = Gateway.vector(g.user(Gateway.i(in)).inbox);
            return inbox;
        });
        g.ops.put(9, in -> {
            setState(Gateway.i(in), Gateway.i(in));
            return null;
        });
        g.ops.put(41, in -> settings());
        g.ops.put(21, in -> {
            g.user(Gateway.i(in));
            return new String[] {"0", "0", "0", "None", "0"};
        });
        g.commands.put("0", (uid, cmd) -> {
            // uid -2: a registration whose user name exists (a new phone, or the same one set up
            // again) asks for its PIN again; otherwise the client's version check, accepted here.
            if (uid == -2) {
                User u = g.byName(cmd[1]);
                if (u != null && u.password.equals(cmd[2])) {
                    sendPin(u);
                }
            }
            return new String[0];
        });
        g.commands.put("logoff", (uid, cmd) -> {
            User u = g.user(uid);
            u.loggedOn = false;
            u.rosterSent = null;
            u.dataBytes += Long.parseLong(cmd[1]) + Long.parseLong(cmd[2]);
            return new String[0];
        });
        g.commands.put("1", (uid, cmd) -> {
            User u = g.user(uid);
            return new String[] {megabytes(u.fileBytes), megabytes(u.dataBytes)};
        });
        g.commands.put("80", (uid, cmd) -> {
            g.user(uid).acceptNudges = Integer.parseInt(cmd[1]);
            return new String[0];
        });
        g.commands.put("9", (uid, cmd) -> {
            for (int k = 1; k < cmd.length; k++) {
                setState(Integer.parseInt(cmd[k].substring(cmd[k].indexOf(':') + 1)), 2);
            }
            return new String[0];
        });
        g.searches.put("setMsisdn", (uid, args) -> {
            g.user(uid).msisdn = args[0];
            return new Vector();
        });
        g.names.put(8, (uid, arg) -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        g.names.put(10, (uid, arg) -> {
            for (String[] topic : HELP) {
                if (topic[0].equals(arg[0])) {
                    return topic[1];
                }
            }
            return null;
        });
    }

    private Integer register(String first, String surname, String email, String name, String password,
            String mobile) {
        if (g.byName(name) != null) {
            return -2;
        }
        User u = new User(g.nextId(), name, password);
        u.first = first;
        u.surname = surname;
        u.personalEmail = email;
        u.msisdn = mobile;
        g.users.put(u.uid, u);
        g.log("registered " + name + " as " + u.uid);
        sendPin(u);
        return u.uid;
    }

    /** The stand-in for the SMS network: the PIN goes to the log. */
    private void sendPin(User u) {
        u.pin = String.valueOf(1000 + random.nextInt(9000));
        g.log("SMS to " + (u.msisdn.length() > 0 ? u.msisdn : u.name) + ": your Jalratro PIN is " + u.pin);
    }

    private void activate(User u, String pin) throws Exception {
        if (!pin.trim().equals(u.pin)) {
            throw new Exception("Invalid PIN, please check the PIN sent to you by SMS");
        }
        u.activated = true;
        g.log(u.name + " activated");
    }

    private Object login(String name, String password) throws Exception {
        User u = g.byName(name);
        if (u == null || !u.password.equals(password)) {
            throw new Exception("Invalid user name or password");
        }
        // a new session: its first poll gets the whole online list
        u.loggedOn = true;
        u.rosterSent = null;
        u.lastPoll = System.currentTimeMillis();
        return u.details();
    }

    /**
     * The poll: byte 0 the Inbox version, byte 1 set while a voice message waits, byte 2 set when
     * the online contacts changed; the waiting voice messages, the queued instant messages and
     * the online contacts.
     */
    private JalratroEvents poll(User u, int mode, String[] args) throws Exception {
        u.lastPoll = System.currentTimeMillis();
        JalratroEvents e = new JalratroEvents();
        e.voiceMessages = new Vector();
        for (Message m : u.inbox) {
            boolean newer = mode != 1 || m.getId() > Integer.parseInt(args[0]);
            if (m.getKind() == 1 && !u.heard.contains(m.getId()) && newer) {
                e.voiceMessages.addElement(m);
            }
        }
        e.facebookContacts = g.facebookBuddies.apply(u);
        List<Integer> online = new ArrayList<>();
        e.roster = new Vector();
        for (int id : u.contacts) {
            User c = g.user(id);
            if (c.online()) {
                online.add(id);
                e.roster.addElement(c.rosterContact());
            }
        }
        e.roster.addAll(g.messengerRoster.apply(u));
        boolean changed = !online.equals(u.rosterSent);
        u.rosterSent = online;
        // In a room (mode 1) a new voice message is flagged before the Inbox change it made is told:
        // the phone takes the voice messages of an Inbox it fetches as offered already.
        if (mode != 1 || e.voiceMessages.isEmpty()) {
            u.inboxTold = u.inboxVersion;
        }
        e.status = new byte[] {u.inboxTold, (byte) (e.voiceMessages.isEmpty() ? 0 : 1), (byte) (changed ? 1 : 0)};
        e.messages = Gateway.vector(u.pending);
        u.pending.clear();
        return e;
    }

    /** op 9: 1 marks a voice message heard; 0 (a nudge seen) and 2 remove it from the Inbox. */
    private void setState(int messageId, int state) {
        for (User u : g.users.values()) {
            for (Iterator<Message> it = u.inbox.iterator(); it.hasNext();) {
                Message m = it.next();
                if (m.getId() == messageId) {
                    if (state == 1) {
                        u.heard.add(messageId);
                    } else {
                        it.remove();
                        u.inboxChanged();
                    }
                    return;
                }
            }
        }
    }

    /**
     * op 41, in sections each ended by "": chat room categories, content links, dial prefix and
     * pauses, today's date (day, month from 1, year), page size; then the not-available
     * notice and the build.
     */
    private String[] settings() throws Exception {
        List<String> s = new ArrayList<>();
        s.addAll(java.util.Arrays.asList((String[]) Gateway.dispatch(g.commands, "cr_occ", 0, null)));
        s.add("");
        s.add("http://www.chatline.example/content/news,News");
        s.add("http://www.chatline.example/content/games,Games");
        s.add("");
        s.add("27870000000");
        s.add("2");
        s.add("");
        Calendar today = Calendar.getInstance();
        s.add(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
        s.add(String.valueOf(today.get(Calendar.MONTH) + 1));
        s.add(String.valueOf(today.get(Calendar.YEAR)));
        s.add("");
        s.add("20");
        s.add("");
        s.add("This service is not available in your region");
        s.add("1");
        return s.toArray(new String[0]);
    }

    private static String megabytes(long bytes) {
        return String.valueOf(Math.round(bytes / 10485.76) / 100.0);
    }
}
