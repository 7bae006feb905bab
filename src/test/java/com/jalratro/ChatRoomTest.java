/*
 * Each test creates the other users with Users.other and has them act through the shared
 * RemoteChatClient: joining rooms, sending lines, uploading voice files and reading events.
 * Meanwhile the phone's user moves through the room lists via open and enter. Gateway room ids use
 * underscores where the phone's rows show spaces, so "sport_chatroom" is listed as "sport
 * chatroom". Results are checked on the phone's screen text and, for membership, private rooms and
 * messages, through the gateway's answers to the same client.
 */
package com.jalratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;

import com.jalratro.service.ChatRoom;
import com.jalratro.service.IMMessage;

import gateway.User;
import media.Speaker;
import unnamed.RemoteChatClient;

/** The phone's user in the chat rooms, with the other users acting through the gateway. */
public class ChatRoomTest {

    /**
     * One client serves every test, and each test uses its own user and room names on the shared
     * gateway.
     */
    private static final RemoteChatClient API = Users.api();

    @Test
    public void findAndJoinPublicOver18AndFavouriteRooms() throws Exception {
        int dave = Users.other("cr-dave", "").uid;
        int erin = Users.other("cr-erin", "").uid;
        // Two users in each room make the phone show counts of (2) for those rooms and categories.
        for (int uid : new int[] {dave, erin}) {
            API.joinRoom(uid, "sport_chatroom");
            API.joinRoom(uid, "dating_after_dark");
        }
        Phone phone = phoneUser("cr-carol");
        open(phone, "Chatrooms");
        phone.await("\nOver 18");
        phone.press("Verify age");
        phone.await("Verify Age");
        // Under 18: ten years old, or 18 tomorrow by the gateway's date.
        for (String id : new String[] {idNumber(-10, 0), idNumber(-18, 1)}) {
            phone.type("Enter ID Number", id);
            phone.press("Verify");
            phone.await("Sorry, You have to be 18 or older");
            phone.dismiss();
            phone.await("Verify Age");
        }
        // This fixed number passes the checksum in idNumber: its first twelve digits sum to 33
        // after weighting, so the check digit is (10 - 3) % 10 = 7.
        phone.type("Enter ID Number", "8001015009087");
        phone.press("Verify");
        open(phone, "Dating (2)");
        phone.await("dating after dark\nMessage");
        assertArrayEquals(new String[] {"cr-dave", "cr-erin", "cr-carol"},
                API.runCommand(dave, new String[] {"7", "dating_after_dark"}));
        phone.press("Back");
        phone.await("Dating (2)");
        phone.press("Back");

        open(phone, "Public");
        phone.await("Sport (2)");
        // Bookmark on the category list adds the whole category. Ticking a room inside it and
        // bookmarking again adds a second entry, which gives Favorites its count of 2.
        phone.press("Bookmark");
        phone.await("Bookmark Added OK");
        phone.press("OK");
        open(phone, "Sport");
        phone.tick("sport lounge", true);
        phone.press("Bookmark");
        phone.await("Bookmark Added OK");
        phone.press("OK");
        open(phone, "sport chatroom - (2)");
        phone.await("sport chatroom\nMessage");
        phone.press("Occupants");
        phone.await("sport_chatroom\ncr-dave\ncr-erin\ncr-carol");
        phone.press("Back");
        phone.press("Back");
        phone.await("Sport (2)");
        phone.press("Back");
        open(phone, "Favorites - (2)");
        phone.await("\nsport lounge");
        open(phone, "General chatroom");
        phone.press("Occupants");
        phone.await("general_chatroom\n");
        phone.press("Back");
        phone.press("Back");
        phone.await("Bookmarks");
        // The next room joined from the same list stays joined and polled.
        open(phone, "sport lounge");
        phone.await("sport lounge\nMessage");
        API.joinRoom(dave, "sport_lounge");
        API.sendRoomMessage(dave, "sport_lounge", "hi carol");
        phone.await("cr-dave> hi carol");
    }

    @Test
    public void aFullRoomIsRefused() throws Exception {
        for (int k = 0; k < 10; k++) {
            // Ten other users fill the room, so the phone's user is turned away when it tries to
            // join as the eleventh.
            API.joinRoom(Users.other("cr-fan" + k, "").uid, "music_lounge");
        }
        Phone phone = phoneUser("cr-nina");
        open(phone, "Chatrooms");
        open(phone, "Public");
        open(phone, "Music (10)");
        open(phone, "music lounge - (10)");
        phone.await("Chat Room is full, please try another room");
    }

    @Test
    public void chatInARoomAndLeaveIt() throws Exception {
        int dan = Users.other("cr-dan", "").uid;
        API.joinRoom(dan, "dating_chatroom");
        Phone phone = phoneUser("cr-cleo");
        enter(phone, "Dating", "dating chatroom");
        phone.type("Message", "hello all");
        phone.press("Send");
        // The phone's line reaches the other occupant through their own event poll, addressed with
        // the room and the sender's nick.
        assertTrue(heard(dan).contains("dating_chatroom@chatrooms.example/cr-cleo: hello all"));
        API.sendRoomMessage(dan, "dating_chatroom", "hi cleo");
        // The phone's own line stays only because the gateway echoes it back.
        phone.await("cr-dan> hi cleo\ncr-cleo> hello all");

        // A private message each way, and the occupant added to the contacts.
        phone.press("Occupants");
        phone.await("\ncr-dan");
        phone.tick("cr-dan", true);
        phone.press("Private chat");
        phone.type("Message", "just you");
        phone.press("Send");
        StringBuilder toDan = new StringBuilder();
        // Each retry appends what heard returns, so text seen on an earlier call is kept for the
        // check. The "[*]" before the body marks the line as private.
        Users.waitFor(() -> toDan.append(heard(dan))
                .indexOf("dating_chatroom@chatrooms.example/cr-cleo: [*]just you") != -1);
        API.sendChatMessage(dan, "cr-cleo", "psst");
        phone.await("cr-dan wrote:  psst");
        phone.press("Cancel");
        phone.press("Occupants");
        phone.await("\ncr-dan");
        phone.tick("cr-dan", true);
        phone.press("Add to contacts");
        User cleo = Phone.GATEWAY.byName("cr-cleo");
        Users.waitFor(() -> cleo.contacts.contains(dan));
        phone.await("Contact added OK");
        phone.dismiss();
        phone.press("Back");
        phone.await("Message");

        phone.press("Back");
        // Once the phone's user has left the room, its occupant list holds only dan.
        Users.waitFor(() -> API.runCommand(dan, new String[] {"7", "dating_chatroom"}).length == 1);
    }

    @Test
    public void voiceInARoomAcceptedSwitchedOffAndSentPrivately() throws Exception {
        int leo = Users.other("cr-leo", "").uid;
        API.joinRoom(leo, "general_chatroom");
        Phone phone = phoneUser("cr-kate");
        User kate = Phone.GATEWAY.byName("cr-kate");
        enter(phone, "General", "general chatroom");
        // Half a second of silence, what leo's phone records.
        byte[] wav = Users.silence(500);
        // The count of sounds already played is taken first, so only playback after this point can
        // satisfy the wait below.
        int plays = Speaker.played.size();
        int first = API.uploadFile(leo, 1, wav, "audio/x-wav");
        API.deliverFile(first, kate.uid, wav.length, 1);
        phone.await("Accept voice message from cr-leo");
        phone.press("Yes");
        phone.await("Do you want to reply to cr-leo now");
        // The phone plays the message on a thread of its own and asks at once.
        Users.waitFor(() -> Users.played(plays, wav));
        phone.press("No");

        phone.press("Disable VoiceChat");
        phone.await("general chatroom\nMessage");
        int second = API.uploadFile(leo, 1, wav, "audio/x-wav");
        API.deliverFile(second, kate.uid, wav.length, 1);
        // With voice chat switched off, the test waits only on the gateway recording the second
        // file as heard by the user.
        Users.waitFor(() -> kate.heard.contains(second));

        phone.press("Occupants");
        phone.await("\ncr-leo");
        phone.tick("cr-leo", true);
        phone.press("Private VoiceChat");
        phone.await("Select Send to finish recording");
        // The half-second pause gives the recording some length before Send ends it.
        Thread.sleep(500);
        phone.press("Send");
        Users.waitFor(() -> !Phone.GATEWAY.user(leo).inbox.isEmpty());
        // The first file in leo's inbox must come from kate, which shows the private voice message
        // went to the chosen occupant.
        assertEquals(kate.uid, Phone.GATEWAY.user(leo).inbox.get(0).getSenderId());
    }

    @Test
    public void seeTheProfileOfTheChosenOccupantOrThatItIsGone() throws Exception {
        int dora = API.registerUser("Dora", "Explorer", "", "cr-dora", "pw", "", 0);
        int eve = Users.other("cr-eve", "").uid;
        API.joinRoom(dora, "general_lounge");
        API.joinRoom(eve, "general_lounge");
        Phone phone = phoneUser("cr-gustav");
        enter(phone, "General", "general lounge");
        phone.press("Occupants");
        phone.await("\ncr-dora");
        phone.tick("cr-dora", true);
        phone.press("User profile");
        phone.await("Name: Dora Explorer\nEmail: cr-dora@chatline-mail.example");
        phone.press("OK");
        // eve's account is closed while the phone still lists her.
        Phone.GATEWAY.users.remove(eve);
        phone.await("\ncr-eve");
        phone.tick("cr-eve", true);
        phone.press("User profile");
        phone.await("Unable to retrieve user profile");
    }

    @Test
    public void createChooseMembersOfAndDeleteAPrivateRoom() throws Exception {
        User fred = Users.other("cr-fred", "");
        int gina = Users.other("cr-gina", "").uid;
        // fred is a contact of the phone's user, so the members screen offers him. gina is not a
        // contact, and she is used below as the outsider.
        Phone phone = phoneUser("cr-hank", fred);
        open(phone, "Chatrooms");
        open(phone, "Private - (0)");
        phone.press("Create new");
        phone.await("Room name");
        phone.type("Room name", "Tea Room");
        phone.press("Save");
        phone.await("Tea Room - Members");
        phone.tick("cr-fred", true);
        phone.press("Save");
        phone.await("\nTea Room");
        // The new room reaches the gateway after Save, so the test waits for it before reading the
        // member list.
        Users.waitFor(() -> !API.getPrivateRooms(fred.uid).isEmpty());
        ChatRoom room = (ChatRoom) API.getPrivateRooms(fred.uid).elementAt(0);
        assertEquals("Tea Room", room.getName());
        assertArrayEquals(new int[] {fred.uid}, room.getMemberIds());
        assertTrue(API.getPrivateRooms(gina).isEmpty());
        try {
            // The gateway refuses a non-member's join with this exact message.
            API.joinRoom(gina, "tea_room");
            fail("a non-member joined");
        } catch (Exception e) {
            assertEquals("You are not a member of this chat room", e.getMessage());
        }
        API.joinRoom(fred.uid, "tea_room");
        open(phone, "Tea Room");
        phone.await("tea room\nMessage");
        phone.press("Owner");
        phone.await("Chatroom created by cr-hank");
        phone.press("OK");
        phone.await("tea room\nMessage");
        assertArrayEquals(new String[] {"cr-fred", "cr-hank"},
                API.runCommand(fred.uid, new String[] {"7", "tea_room"}));
        phone.press("Back");
        phone.await("\nTea Room");
        phone.press("Back");

        open(phone, "Private - (1)");
        phone.await("\nTea Room");
        phone.press("Delete");
        // Choosing No keeps the room listed, and only the second Delete, answered Yes, removes it.
        phone.press("No");
        phone.await("\nTea Room");
        phone.press("Delete");
        phone.press("Yes");
        Users.waitFor(() -> API.getPrivateRooms(fred.uid).isEmpty());
        phone.press("Back");
        phone.await("Private - (0)");
    }

    @Test
    public void parentalControlBlocksPublicRoomsUntilDisabledWithItsPassword() throws Exception {
        Phone phone = phoneUser("cr-ivan");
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
            // The gateway refuses the room search for this user as well, so the block does not
            // depend on the phone alone.
            API.findRooms(Phone.GATEWAY.byName("cr-ivan").uid, 2, "");
            fail("public rooms were listed");
        } catch (Exception e) {
            assertEquals("Blocked by Parental Control", e.getMessage());
        }

        // A wrong password leaves parental control on.
        setParentalControl(phone, "9999", "No");
        phone.await("Incorrect parental control password");
        phone.press("OK");
        phone.press("Parental Control");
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
        phone.press("Parental Control");
        phone.type("Password", password);
        phone.type("Confirm Password", password);
        phone.choose("Enable Parental Control", enable);
        phone.press("OK");
    }

    /** The ID number, with its check digit, of one born the given years and days from today. */
    private static String idNumber(int years, int days) {
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, years);
        born.add(Calendar.DATE, days);
        // The number is the birth date as yyMMdd, then six fixed digits, then the check digit
        // computed below.
        String id = new SimpleDateFormat("yyMMdd").format(born.getTime()) + "500908";
        int sum = 0;
        for (int k = 0; k < 12; k++) {
            // Digits at even positions count once and digits at odd positions count twice. Each
            // product adds its two digits, so a 9 doubled to 18 adds 1 + 8 = 9.
            int d = (id.charAt(k) - '0') * (k % 2 + 1);
            sum += d / 10 + d % 10;
        }
        // The outer % 10 turns a sum that is already a multiple of ten into a check digit of 0
        // instead of 10.
        return id + (10 - sum % 10) % 10;
    }

    /** A phone user with these contacts, whose mobile the gateway has as South African: content control is on. */
    private static Phone phoneUser(String name, User... contacts) throws Exception {
        return Users.phone(name, "27821234567", contacts);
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
        // The leading newline makes the text match only at the start of a screen line, not in the
        // middle of one.
        phone.await("\n" + row);
        phone.select(row);
    }

    /** The room lines that reach this user through the poll within a few seconds. */
    private static String heard(int uid) throws Exception {
        StringBuilder lines = new StringBuilder();
        // Tries up to 30 times at 100 ms intervals, about three seconds in all, and stops after
        // the first non-empty batch of events. It returns "" if nothing arrives.
        for (int k = 0; k < 30 && lines.length() == 0; k++) {
            Vector messages = API.getEvents(uid, 0, new String[0]).getMessages();
            for (Object m : messages) {
                IMMessage im = (IMMessage) m;
                // Only the first address of each message is reported, in front of its body.
                lines.append(im.getAddresses()[0]).append(": ").append(im.getBody()).append('\n');
            }
            Thread.sleep(100);
        }
        return lines.toString();
    }
}
