package com.jalratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import unnamed.RemoteChatClient;

/** The Twitter row and Status Updates; the second user, bob, acts through the gateway. */
public class TwitterTest {

    /**
     * Counts test instances across the whole run so that each test's user names differ, e.g. the
     * third instance uses tw-carol3, tw-bob3 and tw-dave3.
     */
    private static int next;

    /**
     * The client through which bob, dave and carol's gateway side run commands; runCommand answers
     * with a string array.
     */
    private final RemoteChatClient gateway = Users.api();
    /** Each test's own users (JUnit makes a new instance for each). */
    private final String carol = "tw-carol" + (++next);
    /**
     * Fields initialise in declaration order, so carol's initializer has already incremented next
     * and bob and dave reuse the same number.
     */
    private final String bob = "tw-bob" + next;
    private final String dave = "tw-dave" + next;
    /** The last list the Twitter screen loads after signing in. */
    private static final String LOADED = "Public Timeline (";

    /**
     * Set by signUp; uploadAPictureFileWithAStatus writes its files under it.
     */
    private File home;
    private Phone phone;
    /**
     * Filled by signUp and sent with every command by bobDoes, so bobDoes only works after signUp.
     */
    private int bobUid;

    /** A registered phone user on the main menu, and bob signed in to Twitter. */
    private void signUp() throws Exception {
        // A new temporary folder for each test, so no test shares a folder with another.
        home = Files.createTempDirectory("tw").toFile();
        phone = Users.phone(home, carol, "");
        // Bob is set up through Users with an empty second argument, as carol is.
        bobUid = Users.other(bob, "").uid;
        // Bob's sign-in uses the password bobpw, so a phone that connects as bob with another
        // password is refused.
        bobDoes("200", "", "", bob, "bobpw", "twitter");
    }

    private String bobDoes(String... cmd) throws Exception {
        // Arrays.toString joins the reply with ", " inside brackets; the contains checks in the
        // tests, such as "carol, text", rely on that separator.
        return Arrays.toString(gateway.runCommand(bobUid, cmd));
    }

    /** Signs the phone in to Twitter as carol and waits for the lists. */
    private void connect(String user, String password, String wait) throws Exception {
        // Each step waits up to 15 s for its row, text or command, so no sleep is needed between
        // steps.
        phone.select("Twitter");
        phone.await("password");
        phone.type("User name", user);
        phone.type("password", password);
        phone.press("Connect");
        phone.await(wait);
    }

    /** Carol's Twitter user id, as bob sees his follower. */
    private String carolId() throws Exception {
        // The reply lists each follower's id just before that follower's name.
        String[] followers = gateway.runCommand(bobUid, new String[] {"501"});
        // For a reply of [id, tw-carol1, ...], indexOf gives 1 and the id sits at 0; if carol is
        // not listed, indexOf gives -1 and the index -2 throws.
        return followers[Arrays.asList(followers).indexOf(carol) - 1];
    }

    @Test
    public void connectRefusesAWrongPasswordThenLoadsTheLists() throws Exception {
        signUp();
        // Bob tweets before carol connects, so the first load of Friends Timeline already holds
        // this tweet.
        bobDoes("503", "update.status reading #books");
        // The phone tries bob's name with a wrong password; the refusal text is what connect waits
        // for.
        connect(bob, "guess", "wrong user name or password");
        phone.press("OK");
        // nothing loads after a refused sign-in, and the app's own poll, which waits while a load runs, goes on
        Users.waitFor(() -> !(Boolean) phone.appField("unnamed.AppUtil", "busy").get(null));
        // After the refusal, Settings brings back the sign-in form.
        phone.press("Settings");
        phone.type("User name", carol);
        phone.type("password", "carolpw");
        phone.press("Connect");
        String main = Phone.text(phone.await(LOADED));
        // An open bracket matches any count; only the lists that should be empty are pinned to
        // (0).
        for (String row : new String[] {"Inbox (0)", "Sent Box (0)", "Friends Timeline (", "Friends (", "Followers (",
                "My Timeline (0)"}) {
            assertTrue(main, main.contains(row));
        }
        phone.select("Friends (");
        phone.await(bob);
        phone.press("Back");
        phone.select("Followers (");
        phone.await(bob);
        phone.press("Back");
        phone.select("Friends Timeline");
        phone.await(bob + " - reading #books");
        phone.press("Back");
        // the topics are fetched alone: the lists keep what they had until Refresh
        bobDoes("503", "new.message " + carolId() + " lunch today?");
        // Opening Trending Topics fetches only the topics, not the other lists.
        phone.select("Trending Topics");
        phone.await("#books");
        phone.press("Back");
        // Waits up to 10 s for the app's task in hand to finish, so that any load started by
        // opening the topics is over before the counts are read.
        Phone.awaitIdle(phone.midlet);
        main = Phone.text(phone.current());
        // Bob's message was sent before the topics fetch, yet the Inbox still shows (0).
        assertTrue(main, main.contains("Inbox (0)"));
    }

    @Test
    public void tweetReachesMyFollowers() throws Exception {
        signUp();
        connect(carol, "carolpw", LOADED);
        phone.select("What you doing");
        phone.type("What are you doing?", "hello from the phone");
        phone.press("OK");
        // The timeline count rises from 0 to 1 once the tweet is posted.
        phone.await("My Timeline (1)");
        // Bob's reply carries carol's name twice, her avatar URL built from her id, and the tweet
        // text.
        assertTrue(bobDoes("500").contains(carol + ", " + carol + ", http://avatars.twitter.example/profile/"
                + "TwitterAvatar?id=" + carolId() + ", hello from the phone"));

        // With a fix from the GPS screen, Insert GPS writes the position into the tweet.
        phone.press("Back");
        phone.await("More...");
        phone.select("More...");
        phone.select("GPS");
        // -26.1925 is the latitude from the gps.position property that Phone sets.
        Users.awaitFix(phone, "-26.1925");
        phone.press("Back");
        phone.await("Jalratro - more");
        phone.press("Back");
        phone.await("More...");
        phone.select("Twitter");
        phone.await(LOADED);
        phone.select("What you doing");
        phone.press("Insert GPS");
        // The longitude 28.0310 from gps.position appears as 28.031, without its trailing zero;
        // the trailing space is part of the inserted text.
        phone.await("I am at Latitude: -26.1925 Longitude: 28.031 ");
        phone.press("OK");
        phone.await("My Timeline (2)");
        // The GPS text reaches bob's reply as well.
        assertTrue(bobDoes("500").contains("I am at Latitude: -26.1925 Longitude: 28.031 "));
    }

    @Test
    public void browseTimelinesWithAvatarsAndOpenALink() throws Exception {
        signUp();
        bobDoes("503", "update.status see http://news.example/today");
        connect(carol, "carolpw", LOADED);
        phone.select("Friends Timeline");
        // await returns the screen on show, here the Friends Timeline list, which the lambda below
        // reads images from.
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) phone.await(bob + " - see http");
        // the avatar, fetched from the stand-in through the proxy, replaces the 16 px icon
        Users.waitFor(() -> list.getImage(phone.tick(bob, true)) != null
                && list.getImage(phone.tick(bob, true)).getWidth() == 24);
        phone.select(bob);
        // A tweet posted moments before shows as 0 mins old.
        phone.await("About 0 mins ago");
        phone.press("Open");
        // The link is matched by its prefix among the URLs handed to platformRequest.
        Phone.awaitRequest("http://news.example/today");
        phone.press("Back");
        phone.press("Back");
        phone.select("Public Timeline");
        phone.await(bob + " - see http");
        phone.press("Back");
        phone.select("Friends (");
        // Picking bob in Friends opens his tweets.
        phone.select(bob);
        phone.await(bob + " - see http");
    }

    @Test
    public void unfollowBlockAndDeleteMyTweet() throws Exception {
        signUp();
        bobDoes("503", "update.status bob was here");
        int daveUid = Users.other(dave, "").uid;
        // Dave signs in with the same arguments that bob uses, with his own name and password.
        gateway.runCommand(daveUid, new String[] {"200", "", "", dave, "davepw", "twitter"});
        connect(carol, "carolpw", LOADED);
        for (String tweet : new String[] {"my first tweet", "my second tweet"}) {
            phone.select("What you doing");
            phone.type("What are you doing?", tweet);
            phone.press("OK");
            // The expected count is 1 after the first tweet and 2 after the second.
            phone.await("My Timeline (" + (tweet.contains("first") ? 1 : 2) + ")");
        }
        // a tweet just posted is listed with its time; a refresh brings its id
        phone.select("My Timeline");
        // The row shows the relative time, here 0 mins ago.
        phone.await(carol + " - my first tweet (0 mins ago)");
        phone.press("Back");
        String main = Phone.text(phone.current());
        // (?s) lets .* run across the newlines in the screen text; e.g. text holding "Public
        // Timeline (20)" gives 20, so after Refresh the test waits for 22.
        int tweets = Integer.parseInt(main.replaceAll("(?s).*Public Timeline \\((\\d+)\\).*", "$1"));
        phone.press("Refresh");
        phone.await("Public Timeline (" + (tweets + 2) + ")");
        phone.select("My Timeline");
        // the newest is listed first; once it is deleted, the next Delete takes the tweet now in its row
        phone.tick(carol + " - my second tweet", true);
        phone.press("Delete");
        phone.press("Yes");
        // Checks the gateway side, not the screen, that the tweet is gone.
        Users.waitFor(() -> !bobDoes("502").contains("my second tweet"));
        // Waits for the screen to catch up with the gateway.
        awaitRowGone("my first tweet", "my second tweet");
        phone.tick(carol + " - my first tweet", true);
        phone.press("Delete");
        phone.press("Yes");
        Users.waitFor(() -> !bobDoes("502").contains("my first tweet"));

        phone.press("Back");
        phone.select("Friends (");
        phone.tick(bob, true);
        phone.press("Delete");
        phone.press("Yes");
        // Waits until carol's reply to the same command that lists bob's tweets no longer holds
        // bob's tweet.
        Users.waitFor(() -> !gatewayAs(carolUid(), "500").contains("bob was here"));

        phone.press("Back");
        phone.select("Followers (");
        phone.tick(bob, true);
        phone.press("Block");
        phone.press("Yes");
        // The block removes carol from bob's replies and bob from carol's.
        Users.waitFor(() -> !bobDoes("501").contains(carol));
        assertFalse(gatewayAs(carolUid(), "501").contains(bob));
        // dave, now in bob's row, is the one messaged
        awaitRowGone(dave, bob);
        phone.select(dave);
        // Picking a follower opens a message form addressed to that follower.
        phone.await("to " + dave);
    }

    @Test
    public void directMessagesReplySendToAFollowerAndDelete() throws Exception {
        signUp();
        connect(carol, "carolpw", LOADED);
        // The message is sent after carol has connected, so only a Refresh brings it in.
        bobDoes("503", "new.message " + carolId() + " lunch today?");
        phone.press("Refresh");
        phone.await("Inbox (1)");
        // Waiting for My Timeline as well means the refresh has reached that list too.
        phone.await("My Timeline (0)");
        phone.select("Inbox (1)");
        phone.await(bob + " - lunch today?");
        // the inbox once opened shows what a refresh brings
        phone.press("Back");
        bobDoes("503", "new.message " + carolId() + " bring a coat");
        phone.press("Refresh");
        phone.await("Inbox (2)");
        phone.select("Inbox (2)");
        phone.await(bob + " - bring a coat");
        // Picking the older message opens its view, which has the Reply command.
        phone.select(bob + " - lunch today?");
        phone.await("Message lunch today?");
        phone.press("Reply");
        phone.type("Message", "yes, at one");
        phone.press("Send");
        phone.await("Message sent OK");
        // Bob's reply pairs carol's name with the text she sent.
        assertTrue(bobDoes("505").contains(carol + ", yes, at one"));

        phone.press("OK");
        // with the newest deleted, its row opens and deletes the message now listed there
        phone.tick(bob + " - bring a coat", true);
        phone.press("Delete");
        phone.press("Yes");
        // Waits on carol's own reply until the deleted message is gone from it.
        Users.waitFor(() -> !gatewayAs(carolUid(), "505").contains("bring a coat"));
        awaitRowGone("lunch today?", "bring a coat");
        phone.select(bob + " - lunch today?");
        phone.await("Message lunch today?");
        phone.press("Back");
        // Delete here removes lunch today?, the only message left.
        phone.press("Delete");
        phone.press("Yes");
        // Waits until carol's reply is exactly [0].
        Users.waitFor(() -> gatewayAs(carolUid(), "505").equals("[0]"));

        phone.press("Back");
        phone.select("Followers (");
        // Picking a follower opens the message form with its Message field.
        phone.select(bob);
        phone.type("Message", "see you there");
        phone.press("Send");
        phone.await("Message sent OK");
        assertTrue(bobDoes("505").contains(carol + ", see you there"));
        phone.press("OK");
        phone.press("Back");
        // The count of 2 covers the reply and this message.
        phone.select("Sent Box (2)");
        phone.await(bob + " - see you there");
        // a refresh (which bob's answer shows) brings the ids; so too in the Sent Box
        phone.press("Back");
        bobDoes("503", "new.message " + carolId() + " see you");
        phone.press("Refresh");
        phone.await("Inbox (1)");
        phone.await("Friends Timeline (");
        phone.select("Sent Box (2)");
        phone.tick(bob + " - see you there", true);
        phone.press("Delete");
        phone.press("Yes");
        // Sent messages are checked with a separate command from the one used for the inbox.
        Users.waitFor(() -> !gatewayAs(carolUid(), "506").contains("see you there"));
        awaitRowGone("yes, at one", "see you there");
        // The remaining sent message still opens.
        phone.select(bob + " - yes, at one");
        phone.await("Message yes, at one");
    }

    @Test
    public void uploadAPictureFileWithAStatus() throws Exception {
        signUp();
        // Placed in the c/ folder, which the file list shows after upload is chosen.
        File photo = new File(home, ".microemulator/filesystem/c/beach.jpg");
        photo.getParentFile().mkdirs();
        // The photo file is 7 bytes long, which the upload check at the end asserts.
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        // A file with a non-photo name next to the photo, so that picking it can be refused.
        Files.write(new File(photo.getParentFile(), "notes.txt").toPath(), "not a photo".getBytes());
        connect(carol, "carolpw", LOADED);
        phone.select("Upload Photo");
        phone.await("c/");
        phone.select("c/");
        phone.await("beach.jpg");
        // a refused file leaves the list on show; a second later the photo can be picked
        phone.select("notes.txt");
        // Gives the refusal a second to pass before the photo is picked.
        Thread.sleep(1000);
        phone.select("beach.jpg");
        phone.await("ready to upload");
        phone.type("Status", "at the beach");
        phone.press("OK");
        phone.await("More...");
        String timeline = bobDoes("500");
        assertTrue(timeline, timeline.contains("at the beach http://pics.twitter.example/p/TwitterPicture?id="));
        // The offset 18 is the length of "TwitterPicture?id="; splitting on a comma or ] keeps
        // just the id, which is the key into the gateway's uploads.
        String upload = timeline.substring(timeline.indexOf("TwitterPicture?id=") + 18).split("[,\\]]")[0];
        // The uploaded data has the same 7 bytes that were written to the file.
        assertEquals(7, Phone.GATEWAY.uploads.get(upload).data.length);
    }

    @Test
    public void takeAPictureAndUploadItToBothSites() throws Exception {
        signUp();
        // the site that takes the login with the picture reads it whatever its characters
        connect(carol, "sun+sea&sky", LOADED);
        phone.select("Take & Upload");
        Users.takePhoto(phone);
        phone.await("Sites");
        phone.type("Status", "sunset");
        // choose calls setSelectedIndex(j, true), so MobyPicture is ticked while the site already
        // ticked stays ticked.
        phone.choose("Sites", "MobyPicture");
        phone.press("OK");
        phone.await("More...");
        // one tweet from each site, both with the picture's link
        String timeline = bobDoes("500");
        // Two copies of the link split the timeline into three pieces, one tweet from each site.
        assertEquals(timeline, 3, timeline.split("sunset http://pics.twitter.example/p/TwitterPicture").length);
        String upload = timeline.substring(timeline.indexOf("TwitterPicture?id=") + 18).split("[,\\]]")[0];
        // The upload's query parameter ts carries the status text.
        assertEquals("sunset", Phone.GATEWAY.uploads.get(upload).query.get("ts"));
    }

    @Test
    public void statusUpdatesPostToFacebookAndTwitterAndShowEachResult() throws Exception {
        signUp();
        // Twitter is left refused so that the first status update can fail on Twitter alone.
        connect(bob, "guess", "wrong user name or password");
        phone.press("OK");
        phone.press("Back");
        phone.await("More...");
        phone.select("Facebook");
        phone.await("User name");
        phone.type("User name", carol);
        phone.type("password", "fbpw");
        phone.press("Connect");
        // Facebook is signed in as carol.
        phone.await("Inbox - 0");
        phone.press("Back");
        postStatus("off to work");
        String result = Phone.text(phone.await("fb updated OK"));
        // The same result screen reports Facebook's success and Twitter's refusal.
        assertTrue(result, result.contains("wrong user name or password"));
        // The third element of carol's reply is the status text last posted.
        assertEquals("off to work", gatewayAs(carolUid(), "204").split(", ")[2]);
        phone.press("OK");
        phone.press("Back");

        phone.await("More...");
        phone.select("Twitter");
        phone.await("wrong user name or password");
        phone.press("OK");
        phone.press("Settings");
        phone.type("User name", carol);
        phone.type("password", "carolpw");
        phone.press("Connect");
        phone.await(LOADED);
        phone.press("Back");
        postStatus("home again");
        // With both sites connected, the result lists one line for each site.
        phone.await("fb updated OK \ntwitter updated OK");
        assertTrue(bobDoes("500").contains(carol + ", http://avatars.twitter.example/profile/TwitterAvatar?id=" + carolId()
                + ", home again"));
        assertEquals("home again", gatewayAs(carolUid(), "204").split(", ")[2]);
    }

    private void postStatus(String text) throws Exception {
        // Starts from the menu that has More..., and posts with Send once the status is typed.
        phone.await("More...");
        phone.select("More...");
        phone.select("Status Updates");
        phone.type("Status", text);
        phone.press("Send");
    }

    /** Waits until the list on show has the row left and no longer the deleted one. */
    private void awaitRowGone(String left, String deleted) throws Exception {
        // Both conditions are needed: a screen without rows, such as a progress screen, contains
        // neither the left row nor the deleted one and would pass the second check alone.
        Users.waitFor(() -> {
            String rows = Phone.text(phone.current());
            return rows.contains(left) && !rows.contains(deleted);
        });
    }

    private int carolUid() {
        // The gateway's id for carol, used to run commands as carol.
        return Phone.GATEWAY.byName(carol).uid;
    }

    private String gatewayAs(int uid, String cmd) throws Exception {
        // The reply is wrapped like bobDoes' reply, so both are checked in the same way.
        return Arrays.toString(gateway.runCommand(uid, new String[] {cmd}));
    }
}
