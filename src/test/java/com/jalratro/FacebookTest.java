package com.jalratro;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;

import gateway.User;
import unnamed.Facade;
import unnamed.RemoteChatClient;

/**
 * The Facebook jobs. Alice works the phone's screens; bob acts through the gateway as his own phone
 * or the site would, and so does alice's other device where a test only sets the scene.
 */
public class FacebookTest {

    private static int next;

    private final String tag = "" + (++next) + System.nanoTime() % 100000;
    /** The other users' calls; through the test JVM's proxy (the gateway) a request needs a path. */
    private final RemoteChatClient api = Facade.openSession("127.0.0.1", Phone.GATEWAY.port() + "/");
    private File home;
    private int alice;

    /** Registers alice through the screens, up to the main menu. */
    private Phone phone() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("fb").toFile();
        }
        Phone phone = Phone.start(home);
        phone.await("User name");
        phone.type("Jalratro User name", "alice " + tag);
        phone.type("Jalratro Password", "secret");
        phone.press("OK");
        phone.await("First");
        phone.press("OK");
        phone.await("PIN");
        User u = Phone.GATEWAY.byName("alice " + tag);
        phone.type("PIN", u.pin);
        phone.press("OK");
        phone.await("More...");
        alice = u.uid;
        return phone;
    }

    private String[] fb(int uid, String... cmd) throws Exception {
        return api.getGroupMembers(uid, cmd);
    }

    /** Another user, registered and signed in to Facebook through the gateway. */
    private int member(String name) throws Exception {
        int uid = api.registerUser("", "", "", name + " " + tag, "pw", "", 0);
        fb(uid, "200", "", "", name + tag, "pw", "fb");
        return uid;
    }

    /** Alice's Facebook login, made from her other device, and bob as her friend. */
    private int friends() throws Exception {
        fb(alice, "200", "", "", "alice" + tag, "fbpw", "fb");
        int bob = member("bob");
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

    /** Waits until the text shows up in what the reader returns (a page, a list of rows). */
    private static void until(String text, Callable<Object> reader) throws Exception {
        String seen = "";
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            Object r = reader.call();
            seen = r instanceof String[] ? Arrays.toString((String[]) r) : String.valueOf(r);
            if (seen.contains(text)) {
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + seen);
    }

    private static String page(String id) throws Exception {
        URL url = new URL("http://127.0.0.1:" + Phone.GATEWAY.port() + "/FacebookProfile?id=" + id);
        try (Scanner s = new Scanner(url.openStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void connectAndSeeTheDashboard() throws Exception {
        Phone phone = phone();
        int bob = friends();
        fb(bob, "206", "alice" + tag, "Hi there", "Hello");
        fb(bob, "202", "create.event Party,Birthday,Party,Home,Sat 8pm,Sun 2am");
        int carol = member("carol");
        fb(carol, "202", "add.friend alice" + tag);
        connect(phone);
        phone.await("Inbox - 1");
        phone.await("Notifications - 2");
        phone.await("Online - 1\nFriends - 1");

        phone.press("Settings");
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
        phone.select("bob");
        phone.type("Message", "hi bob");
        phone.press("Send");
        phone.await("me> hi bob");
        User b = Phone.GATEWAY.users.get(bob);
        until("hi bob", () -> {
            synchronized (Phone.GATEWAY) {
                return b.pending.isEmpty() ? "" : b.pending.get(0).getBody();
            }
        });
        String aliceId = fb(bob, "202", "get.friends")[0].split(",")[0];
        api.setGroupTopic(bob, aliceId, "hi alice");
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
        until("Status: at the beach", () -> page("alice" + tag));
        phone.await("Friends - 1");
        phone.press("Write To My Wall");
        phone.type("Message", "hello wall");
        phone.press("OK");
        until("alice " + tag + ": hello wall", () -> page("alice" + tag));
        phone.await("Friends - 1");
        phone.select("Friends");
        String[][] actions = {{"Post to Wall", "on his wall"}, {"Wall to Wall", "wall to wall"},
            {"Poke", null}, {"Send Notification", "look"}};
        for (String[] action : actions) {
            phone.await("Facebook\nbob");
            phone.select("bob");
            phone.press(action[0]);
            if (action[1] != null) {
                phone.type("Message", action[1]);
            }
            phone.press("OK");
            until(action[1] == null ? "poked you" : action[1],
                    () -> fb(bob, "202", "xml.getNotifications"));
        }
        String bobsPage = page("bob" + tag);
        assertTrue(bobsPage, bobsPage.contains("alice " + tag + ": on his wall"));
        assertTrue(bobsPage, bobsPage.contains("alice " + tag + " > bob " + tag + ": wall to wall"));
        assertTrue(page("alice" + tag).contains("alice " + tag + " > bob " + tag + ": wall to wall"));
        assertTrue(Arrays.asList(fb(bob, "202", "xml.getNotifications")).contains("alice " + tag + ": look"));
    }

    @Test
    public void readOpenReplyAndSendMessages() throws Exception {
        Phone phone = phone();
        int bob = friends();
        int dave = member("dave");
        fb(dave, "206", "alice" + tag, "Shall we meet for lunch on Saturday at the usual place?", "Lunch");
        connect(phone);
        phone.await("Inbox - 1");
        phone.select("Inbox");
        phone.await("dave " + tag + " - Lunch");
        phone.select("dave");
        phone.await("Message Shall we meet for lunch on Saturday at");
        phone.press("More");
        phone.await("at the usual place?");
        // dave is no friend of alice's: the reply goes to his name
        phone.press("Reply");
        phone.type("Message", "Yes, at noon");
        phone.press("Send");
        until("re: Lunch", () -> fb(dave, "202", "xml.get.inbox").length + Arrays.toString(fb(dave, "203", "5")));

        phone.await("dave " + tag + " - Lunch");
        phone.press("Back");
        phone.select("Friends");
        phone.await("Facebook\nbob");
        phone.select("bob");
        phone.press("Send Messsage");
        phone.type("Subject", "Party");
        phone.type("Message", "Come on Friday");
        phone.press("OK");
        until("Party", () -> fb(bob, "202", "xml.get.inbox").length + Arrays.toString(fb(bob, "203", "5")));
    }

    @Test
    public void answerFriendAndEventInvitations() throws Exception {
        Phone phone = phone();
        int bob = friends();
        fb(bob, "202", "create.event Party,Birthday,Social,Home,Sat 8pm,Sun 2am");
        int dave = member("dave");
        fb(dave, "202", "add.friend alice" + tag);
        connect(phone);
        phone.await("Notifications - 2");
        phone.select("Notifications");
        phone.select("Friend invites - 1");
        phone.await("dave " + tag + " - invite");
        phone.press("Accept");
        until("alice " + tag + " accepted your friend request", () -> fb(dave, "202", "xml.getNotifications"));
        until("alice " + tag, () -> fb(dave, "202", "get.friends"));

        phone.await("Notifications - 1");
        phone.select("Notifications");
        phone.select("Event invites - 1");
        phone.await("Party (bob " + tag + ")");
        phone.select("Party");
        phone.await("Location Home");
        phone.press("Reject");
        until("alice " + tag + " is not attending Party", () -> fb(bob, "202", "xml.getNotifications"));
    }

    @Test
    public void uploadPhotosFromAFileAndTheCamera() throws Exception {
        home = Files.createTempDirectory("fb").toFile();
        File c = new File(home, ".microemulator/filesystem/c");
        c.mkdirs();
        Files.write(new File(c, "beach.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
        Phone phone = phone();
        friends();
        connect(phone);
        phone.await("Friends - 1");
        phone.select("Upload Photo");
        phone.await("Files\nc/");
        phone.select("c/");
        phone.await("beach.jpg");
        phone.select("beach.jpg");
        until("(7 bytes)", () -> page("alice" + tag));

        phone.await("Friends - 1");
        phone.select("Take & Upload");
        Field camera = phone.current().getClass().getDeclaredField("videoControl");
        camera.setAccessible(true);
        until("Camera", () -> String.valueOf(camera.get(null)));
        phone.press("Take");
        until("(7 bytes)\n  ", () -> page("alice" + tag));
    }
}
