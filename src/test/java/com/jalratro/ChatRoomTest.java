package com.jalratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.List;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

import com.jalratro.service.ChatRoom;
import com.jalratro.service.IMMessage;

import media.Speaker;
import unnamed.Facade;
import unnamed.RemoteChatClient;

/** The phone's user in the chat rooms, with the other users acting through the gateway. */
public class ChatRoomTest {

    private static final RemoteChatClient API = Facade.openSession("127.0.0.1", Phone.GATEWAY.port() + "/");

    @Test
    public void findAndJoinPublicOver18AndFavouriteRooms() throws Exception {
        int dave = user("dave");
        int erin = user("erin");
        for (int uid : new int[] {dave, erin}) {
            API.joinRoom(uid, "sport_chatroom");
            API.joinRoom(uid, "dating_after_dark");
        }
        Phone phone = phoneUser("carol");
        open(phone, "Chatrooms");
        open(phone, "Over 18");
        phone.await("Verify Age");
        phone.type("Enter ID Number", "8001015009087");
        phone.press("Verify");
        open(phone, "Dating (2)");
        phone.await("dating after dark\nMessage");
        assertArrayEquals(new String[] {"dave", "erin", "carol"},
                API.getGroupMembers(dave, new String[] {"7", "dating_after_dark"}));
        phone.press("Back");
        phone.await("Dating (2)");
        phone.press("Back");

        open(phone, "Public");
        phone.await("Sport (2)");
        phone.press("Bookmark");
        phone.await("Bookmark Added OK");
        phone.press("OK");
        open(phone, "Sport");
        phone.await("sport lounge");
        open(phone, "sport chatroom - (2)");
        phone.await("sport chatroom\nMessage");
        phone.press("Occupants");
        phone.await("sport_chatroom\ndave\nerin\ncarol");
        phone.press("Back");
        phone.press("Back");
        phone.await("Sport (2)");
        phone.press("Back");
        open(phone, "Favorites - (1)");
        open(phone, "General chatroom");
        phone.await("general chatroom\nMessage");
    }

    @Test
    public void aFullRoomIsRefused() throws Exception {
        for (int k = 0; k < 10; k++) {
            API.joinRoom(user("fan" + k), "music_lounge");
        }
        Phone phone = phoneUser("nina");
        open(phone, "Chatrooms");
        open(phone, "Public");
        open(phone, "Music (10)");
        open(phone, "music lounge - (10)");
        phone.await("Chat Room is full, please try another room");
    }

    @Test
    public void chatInARoomAndLeaveIt() throws Exception {
        int dan = user("dan");
        API.joinRoom(dan, "dating_chatroom");
        Phone phone = phoneUser("cleo");
        enter(phone, "Dating", "dating chatroom");
        phone.type("Message", "hello all");
        phone.press("Send");
        assertTrue(heard(dan).contains("dating_chatroom@chatrooms.example/cleo: hello all"));
        API.sendRoomMessage(dan, "dating_chatroom", "hi cleo");
        // The phone's own line stays only because the gateway echoes it back.
        phone.await("dan> hi cleo\ncleo> hello all");

        // A private message each way, and the occupant added to the contacts.
        phone.press("Occupants");
        phone.await("\ndan");
        highlight(phone, "dan");
        phone.press("Private chat");
        phone.type("Message", "just you");
        phone.press("Send");
        StringBuilder toDan = new StringBuilder();
        eventually(() -> toDan.append(heard(dan)).indexOf("dating_chatroom@chatrooms.example/cleo: [*]just you") != -1);
        API.joinGroup(dan, "cleo", "psst");
        phone.await("dan wrote:  psst");
        phone.press("Cancel");
        phone.press("Occupants");
        phone.await("\ndan");
        highlight(phone, "dan");
        phone.press("Add to contacts");
        gateway.User cleo = Phone.GATEWAY.byName("cleo");
        eventually(() -> cleo.contacts.contains(dan));
        phone.await("Contact added OK");
        phone.dismiss();
        phone.press("Back");
        phone.await("Message");

        phone.press("Back");
        eventually(() -> API.getGroupMembers(dan, new String[] {"7", "dating_chatroom"}).length == 1);
    }

    @Test
    public void voiceInARoomAcceptedSwitchedOffAndSentPrivately() throws Exception {
        int leo = user("leo");
        API.joinRoom(leo, "general_chatroom");
        Phone phone = phoneUser("kate");
        gateway.User kate = Phone.GATEWAY.byName("kate");
        enter(phone, "General", "general chatroom");
        // Half a second of silence as a WAV, what leo's phone records.
        ByteArrayOutputStream wavOut = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]),
                new AudioFormat(8000, 16, 1, true, false), 4000), AudioFileFormat.Type.WAVE, wavOut);
        byte[] wav = wavOut.toByteArray();
        int first = API.uploadFile(leo, 1, wav, "audio/x-wav");
        API.setDeviceInfo(first, kate.uid, wav.length, 1);
        phone.await("Accept voice message from leo");
        phone.press("Yes");
        phone.await("Do you want to reply to leo now");
        synchronized (Speaker.played) {
            assertTrue(Speaker.played.stream().anyMatch(played -> Arrays.equals(wav, played)));
        }
        phone.press("No");

        pressWhenShown(phone, "Disable VoiceChat");
        phone.await("general chatroom\nMessage");
        int second = API.uploadFile(leo, 1, wav, "audio/x-wav");
        API.setDeviceInfo(second, kate.uid, wav.length, 1);
        eventually(() -> kate.heard.contains(second));

        phone.press("Occupants");
        phone.await("\nleo");
        highlight(phone, "leo");
        phone.press("Private VoiceChat");
        phone.await("Select Send to finish recording");
        Thread.sleep(500);
        phone.press("Send");
        eventually(() -> !Phone.GATEWAY.user(leo).inbox.isEmpty());
        assertEquals(kate.uid, Phone.GATEWAY.user(leo).inbox.get(0).getType());
    }

    @Test
    public void seeTheProfileOfTheChosenOccupantOrThatItIsGone() throws Exception {
        int dora = API.registerUser("Dora", "Explorer", "", "dora", "pw", "", 0);
        int eve = user("eve");
        API.joinRoom(dora, "general_lounge");
        API.joinRoom(eve, "general_lounge");
        Phone phone = phoneUser("gustav");
        enter(phone, "General", "general lounge");
        phone.press("Occupants");
        phone.await("\ndora");
        highlight(phone, "dora");
        phone.press("User profile");
        phone.await("Name: Dora Explorer\nEmail: dora@chatline-mail.example");
        phone.press("OK");
        // eve's account is closed while the phone still lists her.
        Phone.GATEWAY.users.remove(eve);
        phone.await("\neve");
        highlight(phone, "eve");
        phone.press("User profile");
        phone.await("Unable to retrieve user profile");
    }

    @Test
    public void createChooseMembersOfAndDeleteAPrivateRoom() throws Exception {
        int fred = user("fred");
        int gina = user("gina");
        Phone phone = phoneUser("hank", fred);
        open(phone, "Chatrooms");
        open(phone, "Private - (0)");
        pressWhenShown(phone, "Create new");
        phone.await("Room name");
        phone.type("Room name", "Tea Room");
        phone.press("Save");
        phone.await("Tea Room - Members");
        highlight(phone, "fred");
        phone.press("Save");
        phone.await("\nTea Room");
        eventually(() -> !API.getPrivateRooms(fred).isEmpty());
        ChatRoom room = (ChatRoom) API.getPrivateRooms(fred).elementAt(0);
        assertEquals("Tea Room", room.getName());
        assertArrayEquals(new int[] {fred}, room.getMemberIds());
        assertTrue(API.getPrivateRooms(gina).isEmpty());
        try {
            API.joinRoom(gina, "tea_room");
            fail("a non-member joined");
        } catch (Exception e) {
            assertEquals("You are not a member of this chat room", e.getMessage());
        }
        API.joinRoom(fred, "tea_room");
        open(phone, "Tea Room");
        phone.await("tea room\nMessage");
        phone.press("Owner");
        phone.await("Chatroom created by hank");
        phone.press("OK");
        phone.await("tea room\nMessage");
        assertArrayEquals(new String[] {"fred", "hank"}, API.getGroupMembers(fred, new String[] {"7", "tea_room"}));
        phone.press("Back");
        phone.await("\nTea Room");
        phone.press("Back");

        open(phone, "Private - (1)");
        phone.await("\nTea Room");
        phone.press("Delete");
        phone.press("Yes");
        eventually(() -> API.getPrivateRooms(fred).isEmpty());
        pressWhenShown(phone, "Back");
        phone.await("Private - (0)");
    }

    @Test
    public void parentalControlBlocksPublicRoomsUntilDisabledWithItsPassword() throws Exception {
        Phone phone = phoneUser("ivan");
        open(phone, "Chatrooms");
        setParentalControl(phone, "1234", "Yes");
        phone.await("Parental Control Updated");
        phone.press("OK");
        phone.await("Enable Parental Control");
        phone.press("Back");
        open(phone, "Over 18");
        phone.await("Blocked by Parental Control");
        phone.press("OK");
        try {
            API.findRooms(Phone.GATEWAY.byName("ivan").uid, 2, "");
            fail("public rooms were listed");
        } catch (Exception e) {
            assertEquals("Blocked by Parental Control", e.getMessage());
        }

        setParentalControl(phone, "9999", "No");
        phone.await("Incorrect parental control password");
        phone.press("OK");
        pressWhenShown(phone, "Parental Control");
        phone.press("Change password");
        phone.type("Old password", "1234");
        phone.type("New password", "5678");
        phone.press("OK");
        phone.await("Parental Control Updated");
        phone.press("OK");
        phone.await("New password");
        phone.press("Back");
        setParentalControl(phone, "5678", "No");
        phone.await("Parental Control Updated");
        phone.press("OK");
        phone.await("Enable Parental Control");
        phone.press("Back");
        open(phone, "Public");
        phone.await("\nSport");
    }

    private static void setParentalControl(Phone phone, String password, String enable) throws Exception {
        pressWhenShown(phone, "Parental Control");
        phone.type("Password", password);
        phone.type("Confirm Password", password);
        phone.choose("Enable Parental Control", enable);
        phone.press("OK");
    }

    /** A user of the gateway who acts from the test. */
    private static int user(String name) throws Exception {
        return API.registerUser("", "", "", name, "pw", "", 0);
    }

    /**
     * Registers a phone user with these contacts, whose mobile the gateway has as South African:
     * content control is on.
     */
    private static Phone phoneUser(String name, int... contacts) throws Exception {
        Phone phone = Phone.start(Files.createTempDirectory("rooms").toFile());
        phone.await("User name");
        phone.type("Jalratro User name", name);
        phone.type("Jalratro Password", "secret");
        phone.press("OK");
        phone.await("First");
        phone.press("OK");
        phone.await("PIN");
        gateway.User u = Phone.GATEWAY.byName(name);
        u.msisdn = "27821234567";
        for (int c : contacts) {
            u.contacts.add(c);
        }
        phone.type("PIN", u.pin);
        phone.press("OK");
        phone.await("More...");
        // The room categories come with the settings after the first poll.
        java.lang.reflect.Field categories = phone.midlet.getClass().getClassLoader()
                .loadClass("unnamed.AppUtil").getField("categories");
        for (int k = 0; k < 100 && categories.get(null) == null; k++) {
            Thread.sleep(100);
        }
        return phone;
    }

    /** Joins a public room from the main menu. */
    private static void enter(Phone phone, String category, String room) throws Exception {
        open(phone, "Chatrooms");
        open(phone, "Public");
        open(phone, category);
        open(phone, room);
        phone.await(room + "\nMessage");
    }

    /** Waits for the list row that starts with the words, then selects it. */
    private static void open(Phone phone, String row) throws Exception {
        phone.await("\n" + row);
        phone.select(row);
    }

    /** Presses the command once the screen that has it is on show. */
    private static void pressWhenShown(Phone phone, String label) throws Exception {
        for (int k = 0;; k++) {
            try {
                phone.press(label);
                return;
            } catch (AssertionError e) {
                if (k == 150) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Waits up to five seconds for the gateway to show what the phone did. */
    private static void eventually(Callable<Boolean> check) throws Exception {
        for (int k = 0; k < 50 && !check.call(); k++) {
            Thread.sleep(100);
        }
        assertTrue(check.call());
    }

    /** Moves the current list's highlight to the row that starts with the words. */
    private static void highlight(Phone phone, String row) {
        List l = (List) phone.current();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(row)) {
                l.setSelectedIndex(i, true);
                return;
            }
        }
        fail("no row " + row + " in " + Phone.text(l));
    }

    /** The room lines that reach this user through the poll within a few seconds. */
    private static String heard(int uid) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int k = 0; k < 30 && lines.length() == 0; k++) {
            Vector messages = API.getEvents(uid, 0, new String[0]).getContacts();
            for (Object m : messages) {
                IMMessage im = (IMMessage) m;
                lines.append(im.getAddresses()[0]).append(": ").append(im.getBody()).append('\n');
            }
            Thread.sleep(100);
        }
        return lines.toString();
    }
}
