package com.jalratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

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
        home = Files.createTempDirectory("fb").toFile();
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

    /** Bob, registered and signed in to Facebook through the gateway. */
    private int bob() throws Exception {
        int uid = api.registerUser("", "", "", "bob " + tag, "pw", "", 0);
        fb(uid, "200", "", "", "bob" + tag, "pw", "fb");
        return uid;
    }

    /** Alice's Facebook login, made from her other device, and bob as her friend. */
    private int friends() throws Exception {
        fb(alice, "200", "", "", "alice" + tag, "fbpw", "fb");
        int bob = bob();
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
        int carol = api.registerUser("", "", "", "carol " + tag, "pw", "", 0);
        fb(carol, "200", "", "", "carol" + tag, "pw", "fb");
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
}
