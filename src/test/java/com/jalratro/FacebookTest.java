/*
 * Exercises the Facebook screens end to end. Each test registers alice on a phone and sets up
 * other members and their actions with gateway commands through RemoteChatClient.runCommand. It
 * then drives the dashboard and polls the gateway, or the profile page the gateway serves, until
 * the effect appears. The per-instance tag keeps every test's users and logins apart within the
 * one gateway. phone() must run before friends(), because it fills in alice's uid, which friends()
 * uses.
 */
package com.jalratro;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;

import gateway.User;
import unnamed.RemoteChatClient;

/**
 * The Facebook jobs. Alice works the phone's screens; bob acts through the gateway as his own phone
 * or the site would, and so does alice's other device where a test only sets the scene.
 */
public class FacebookTest {

    /**
     * Counts instances across the run, and each new test instance takes the next value for its
     * tag.
     */
    private static int next;

    /** Each test's own users (JUnit makes a new instance for each): "alice fb1", login "alicefb1". */
    private final String tag = "fb" + (++next);
    /** The other users' calls; through the test JVM's proxy (the gateway) a request needs a path. */
    private final RemoteChatClient api = Users.api();
    /**
     * Null unless a test sets it first, in which case phone() keeps that directory instead of
     * making a temporary one.
     */
    private File home;
    /**
     * alice's gateway uid, known only after phone() has run.
     */
    private int alice;

    /** Registers alice through the screens, up to the main menu. */
    private Phone phone() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("fb").toFile();
        }
        Phone phone = Users.phone(home, "alice " + tag, "");
        alice = Phone.GATEWAY.byName("alice " + tag).uid;
        return phone;
    }

    /**
     * Runs one gateway command as the given user and returns its reply lines; a refused command
     * throws, which fails the calling test.
     */
    private String[] fb(int uid, String... cmd) throws Exception {
        return api.runCommand(uid, cmd);
    }

    /** Another user, registered and signed in to Facebook through the gateway. */
    private int member(String name) throws Exception {
        int uid = Users.other(name + " " + tag, "").uid;
        // The login is the name and tag without the space, for example bobfb3, with password pw.
        fb(uid, "200", "", "", name + tag, "pw", "fb");
        return uid;
    }

    /** Alice's Facebook login, made from her other device, and bob as her friend. */
    private int friends() throws Exception {
        // alice's own login gets password fbpw, the one connect() types.
        fb(alice, "200", "", "", "alice" + tag, "fbpw", "fb");
        int bob = member("bob");
        // bob asks and alice accepts by command, so they are friends before the phone connects.
        fb(bob, "202", "add.friend alice" + tag);
        fb(alice, "208", "accept", "bob" + tag);
        return bob;
    }

    /** Opens the Facebook row and signs in with alice's login. */
    private void connect(Phone phone) throws Exception {
        phone.select("Facebook");
        phone.await("User name");
        phone.type("User name", "alice" + tag);
        phone.type("password", "fbpw");
        phone.press("Connect");
    }

    private static String page(String id) throws Exception {
        // Reads a member's profile, by login, as the gateway's HTTP server renders it on the local
        // port.
        URL url = new URL("http://127.0.0.1:" + Phone.GATEWAY.port() + "/FacebookProfile?id=" + id);
        try (Scanner s = new Scanner(url.openStream(), "UTF-8")) {
            // The \A delimiter makes the whole response a single token; an empty body would make
            // next() throw.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void connectAndSeeTheDashboard() throws Exception {
        Phone phone = phone();
        int bob = friends();
        // Before connecting there is one message from bob, bob's event and carol's friend request.
        // The dashboard counts these as one inbox item and two notifications.
        fb(bob, "206", "alice" + tag, "Hi there", "Hello");
        fb(bob, "202", "create.event Party,Birthday,Party,Home,Sat 8pm,Sun 2am");
        int carol = member("carol");
        fb(carol, "202", "add.friend alice" + tag);
        connect(phone);
        phone.await("Inbox - 1");
        phone.await("Notifications - 2");
        phone.await("Online - 1\nFriends - 1");
        phone.select("Inbox");
        phone.await("bob " + tag + " - Hello");
        phone.press("Back");
        // what arrives while the dashboard is open shows after Refresh, in the counts and the inbox
        fb(bob, "206", "alice" + tag, "Still on?", "Again");
        fb(member("dave"), "202", "add.friend alice" + tag);
        phone.press("Refresh");
        // The later message and dave's request raise the counts to three notifications and two
        // inbox items.
        phone.await("Notifications - 3\nInbox - 2");
        phone.select("Inbox");
        phone.await("bob " + tag + " - Again");
        phone.press("Back");

        // another login's dashboard replaces this one's, with its own counts and one poller
        phone.press("Settings");
        // The new login has no messages, so its dashboard shows zero items.
        phone.type("User name", "alice2" + tag);
        phone.press("Connect");
        phone.await("Inbox - 0");
        // Counts live threads whose stack is in FacebookScreen.run. The wait passes only when
        // exactly one such thread remains after the dashboard is replaced.
        Users.waitFor(() -> Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s).anyMatch(e ->
                e.getClassName().equals("unnamed.FacebookScreen") && e.getMethodName().equals("run"))).count() == 1);
        phone.select("Inbox");
        phone.await("There are no messages in your inbox");
        phone.dismiss();

        phone.press("Settings");
        // A wrong password is refused with the message awaited next.
        phone.type("password", "guess");
        phone.press("Connect");
        phone.await("Facebook refused the sign-in: wrong e-mail or password");
    }

    @Test
    public void chatWithAnOnlineFriend() throws Exception {
        Phone phone = phone();
        int bob = friends();
        connect(phone);
        phone.await("Online - 1");
        phone.select("Online");
        phone.await("Facebook\nbob " + tag);
        // Waits until the form's poller is running before bob is chosen.
        Phone.awaitPoller("unnamed.FacebookForm");
        phone.select("bob");
        phone.type("Message", "hi bob");
        phone.press("Send");
        phone.await("me> hi bob");
        User b = Phone.GATEWAY.users.get(bob);
        // bob's pending list is read under the gateway's lock, the same lock the other reads of
        // its lists take.
        Users.waitFor(() -> {
            synchronized (Phone.GATEWAY) {
                return !b.pending.isEmpty() && b.pending.get(0).getBody().contains("hi bob");
            }
        });
        // The first field of bob's first friend line is alice's id, to which the reply is
        // addressed.
        String aliceId = fb(bob, "202", "get.friends")[0].split(",")[0];
        api.sendFacebookMessage(bob, aliceId, "hi alice");
        // bob's reply appears in the open chat, prefixed with his name.
        phone.await("bob " + tag + "> hi alice");
    }

    @Test
    public void postStatusWallsPokeAndNotification() throws Exception {
        Phone phone = phone();
        int bob = friends();
        connect(phone);
        phone.await("Friends - 1");
        phone.select("Status");
        phone.type("Status Message", "at the beach");
        phone.press("OK");
        // The status and wall post arrive asynchronously, so they are polled for on alice's
        // profile page.
        Users.waitFor(() -> page("alice" + tag).contains("Status: at the beach"));
        phone.await("Friends - 1");
        phone.press("Write To My Wall");
        phone.type("Message", "hello wall");
        phone.press("OK");
        Users.waitFor(() -> page("alice" + tag).contains("alice " + tag + ": hello wall"));
        phone.await("Friends - 1");
        phone.select("Friends");
        // Each row holds a command on bob's screen and the message typed for it. Poke takes no
        // message, so null skips the typing and its notice is "poked you".
        String[][] actions = {{"Post to Wall", "on his wall"}, {"Wall to Wall", "wall to wall"},
            {"Poke", null}, {"Send Notification", "look"}};
        for (String[] action : actions) {
            // Each action returns to the friends list, which must show again before bob is picked.
            phone.await("Facebook\nbob");
            phone.select("bob");
            phone.press(action[0]);
            if (action[1] != null) {
                phone.type("Message", action[1]);
            }
            phone.press("OK");
            String notice = action[1] == null ? "poked you" : action[1];
            // Each action's notice must reach bob's notifications before the next action starts.
            Users.waitFor(() -> Arrays.toString(fb(bob, "202", "xml.getNotifications")).contains(notice));
        }
        String bobsPage = page("bob" + tag);
        assertTrue(bobsPage, bobsPage.contains("alice " + tag + ": on his wall"));
        // A wall-to-wall post must appear on both profiles.
        assertTrue(bobsPage, bobsPage.contains("alice " + tag + " > bob " + tag + ": wall to wall"));
        assertTrue(page("alice" + tag).contains("alice " + tag + " > bob " + tag + ": wall to wall"));
        assertTrue(Arrays.asList(fb(bob, "202", "xml.getNotifications")).contains("alice " + tag + ": look"));
    }

    @Test
    public void readOpenReplyAndSendMessages() throws Exception {
        Phone phone = phone();
        int bob = friends();
        int dave = member("dave");
        // dave sends a message even though he is not alice's friend.
        fb(dave, "206", "alice" + tag, "Shall we meet for lunch on Saturday at the usual place?", "Lunch");
        connect(phone);
        phone.await("Inbox - 1");
        phone.select("Inbox");
        phone.await("dave " + tag + " - Lunch");
        phone.select("dave");
        // The form shows only the start of the long body, and More shows the rest.
        phone.await("Message Shall we meet for lunch on Saturday at");
        phone.press("More");
        phone.await("at the usual place?");
        // dave is no friend of alice's: the reply goes to his name
        phone.press("Reply");
        phone.type("Message", "Yes, at noon");
        phone.press("Send");
        // The wait succeeds once the printed reply to command 203 with 5, appended to the inbox
        // reply's length, contains the reply's subject.
        Users.waitFor(() -> (fb(dave, "202", "xml.get.inbox").length + Arrays.toString(fb(dave, "203", "5")))
                .contains("re: Lunch"));

        // Sending the reply returns to the inbox.
        phone.await("dave " + tag + " - Lunch");
        phone.press("Back");
        phone.select("Friends");
        phone.await("Facebook\nbob");
        phone.select("bob");
        phone.press("Send Messsage");
        phone.type("Subject", "Party");
        phone.type("Message", "Come on Friday");
        phone.press("OK");
        Users.waitFor(() -> (fb(bob, "202", "xml.get.inbox").length + Arrays.toString(fb(bob, "203", "5")))
                .contains("Party"));
    }

    @Test
    public void answerFriendAndEventInvitations() throws Exception {
        Phone phone = phone();
        int bob = friends();
        // bob's event and two friend requests, from dave and erin, give three notifications.
        fb(bob, "202", "create.event Party,Birthday,Social,Home,Sat 8pm,Sun 2am");
        int dave = member("dave");
        fb(dave, "202", "add.friend alice" + tag);
        int erin = member("erin");
        fb(erin, "202", "add.friend alice" + tag);
        connect(phone);
        phone.await("Notifications - 3");
        phone.select("Notifications");
        // dave's request was sent first and shows as the first row.
        phone.select("Friend invites - 2");
        phone.await("dave " + tag + " - invite");
        phone.press("Accept");
        Users.waitFor(() -> Arrays.toString(fb(dave, "202", "xml.getNotifications"))
                .contains("alice " + tag + " accepted your friend request"));
        // Accepting also makes alice one of dave's friends.
        Users.waitFor(() -> Arrays.toString(fb(dave, "202", "get.friends")).contains("alice " + tag));
        // erin's invite, now in the first row, is the one answered next
        phone.await("Facebook\nerin " + tag + " - invite");
        phone.press("Reject");
        Users.waitFor(() -> Arrays.toString(fb(erin, "202", "xml.getNotifications"))
                .contains("alice " + tag + " declined your friend request"));

        // Only the event invite is left.
        phone.await("Notifications - 1");
        phone.select("Notifications");
        phone.select("Event invites - 1");
        phone.await("Party (bob " + tag + ")");
        phone.select("Party");
        phone.await("Location Home");
        // Rejecting the event tells its creator that alice is not attending.
        phone.press("Reject");
        Users.waitFor(() -> Arrays.toString(fb(bob, "202", "xml.getNotifications"))
                .contains("alice " + tag + " is not attending Party"));
    }

    @Test
    public void uploadPhotosFromAFileAndTheCamera() throws Exception {
        // home is set before phone(), so the phone starts on this directory and its file system
        // holds the two files written next.
        home = Files.createTempDirectory("fb").toFile();
        File c = new File(home, ".microemulator/filesystem/c");
        c.mkdirs();
        // Seven bytes, the size the profile page must show for the upload; notes.txt is a file the
        // picker refuses.
        Files.write(new File(c, "beach.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
        Files.write(new File(c, "notes.txt").toPath(), "not a photo".getBytes());
        Phone phone = phone();
        friends();
        connect(phone);
        phone.await("Friends - 1");
        phone.select("Upload Photo");
        // The file browser lists the root c/ first, then its files.
        phone.await("Files\nc/");
        phone.select("c/");
        phone.await("beach.jpg");
        // a refused file leaves the list on show; a second later the photo can be picked
        phone.select("notes.txt");
        Thread.sleep(1000);
        phone.select("beach.jpg");
        Users.waitFor(() -> page("alice" + tag).contains("(7 bytes)"));

        phone.await("Friends - 1");
        phone.select("Take & Upload");
        Users.takePhoto(phone);
        Users.waitFor(() -> page("alice" + tag).contains("(7 bytes)\n  "));
    }
}
