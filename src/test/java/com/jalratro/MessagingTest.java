/*
 * Tests instant messaging, nudges, texts, SMS and the inbox from the phone's side. Each test
 * creates the other users through Users and starts a phone holding them as contacts. Those users'
 * actions go through the RemoteChatClient or by setting fields on their gateway User. Results are
 * checked on the phone's screens, or on the far side by polling getEvents (nextMessage, roster),
 * reading a User's inbox list, or searching the gateway log. Each test stores its phone in the
 * shared field so that closePhone can close it after the test.
 */
package com.jalratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.jalratro.service.IMMessage;
import com.jalratro.service.Message;

import gateway.Gateway;
import gateway.User;
import unnamed.RemoteChatClient;

public class MessagingTest {

    private final RemoteChatClient api = Users.api();
    /**
     * Set by each test and read by closePhone and by the tests' waitFor lambdas.
     */
    private Phone phone;

    @After
    public void closePhone() throws Exception {
        // Runs after every test, pass or fail, with whatever phone the test left in the field.
        Users.close(phone);
    }

    @Test
    public void chatWithAnOnlineContact() throws Exception {
        User mike = Users.other("im-mike", "27820000042");
        phone = Users.phone("im-lucy", "27820000041", mike);
        // Logging mike in makes him show as online on lucy's phone.
        api.login("im-mike", "pw");
        phone.await("Online  (1)");
        phone.select("Online");
        // Waits for the chat list's poller before selecting, so the selection is not lost to a
        // refresh.
        Phone.awaitPoller("unnamed.ChatListScreen");
        phone.select("im-mike");
        phone.type("Message", "hi mike");
        phone.press("Send");
        IMMessage received = nextMessage(mike);
        assertEquals("hi mike", received.getBody());
        // The address the message came from is lucy's login at the service domain.
        assertEquals("im-lucy@jalratro.example", received.getAddresses()[0]);

        api.sendChatMessage(mike.uid, "im-lucy@jalratro.example", "hello lucy");
        phone.await("im-mike> hello lucy");
        // Text typed, then left with Back, does not hold up the list's counts.
        phone.type("Message", "see you");
        ((javax.microedition.lcdui.Form) phone.current()).get(1).notifyStateChanged();
        phone.press("Back");
        api.sendChatMessage(mike.uid, "im-lucy@jalratro.example", "still there?");
        api.sendChatMessage(mike.uid, "im-lucy@jalratro.example", "bye then");
        // The contact row shows a count once the messages after Back arrive.
        phone.await("im-mike - 3");
        // Messages arriving outside the chat also show in the screen's ticker.
        Users.waitFor(() -> phone.current().getTicker() != null
                && phone.current().getTicker().getString().contains("[im-mike says still there?]"));

        api.runCommand(mike.uid, new String[] {"logoff", "0", "0"});
        phone.press("Back");
        // Once mike logs off, the Online row drops its count.
        Users.waitFor(() -> Phone.text(phone.current()).contains("\nOnline\n"));
        // Messages mike sent while lucy was not in the chat wait in the Inbox as missed messages;
        // opening one drops unread from 2 to 1.
        phone.select("Inbox (2/2)");
        phone.select(">im-mike");
        phone.await("Missed Instant Message");
        phone.press("Back");
        phone.press("Back");
        phone.await("Inbox (1/2)");
    }

    @Test
    public void registerAnotherMessengerChatThereAndSendAFile() throws Exception {
        User olga = Users.other("im-olga", "27820000052");
        // Registered names used by the rows and tick labels later in the test.
        olga.first = "Olga";
        olga.surname = "Ober";
        phone = Users.phone("im-nora", "27820000051", olga);
        User nora = Phone.GATEWAY.byName("im-nora");
        // Gives olga an MSN account, so she appears on nora's MSN list once nora registers.
        api.addMessengerAccount(olga.uid, "olga@hotmail.example", "pw", "msn");
        api.login("im-olga", "pw");
        // A contact added by number is kept under the login alone; the row shows the registered name.
        User pia = Users.other("im-pia", "27820000053");
        pia.first = "Pia";
        pia.surname = "Lark";
        api.login("im-pia", "pw");
        phone.press("Invite a friend");
        // The number is typed in local form and must match pia's stored 27820000053.
        phone.type("Recipient mobile number", "0820000053");
        phone.press("Send");
        phone.await("added to your contacts");
        phone.press("OK");
        phone.select("Messenger");
        phone.select("MSN");
        phone.type("User name", "nora@hotmail.example");
        phone.type("password", "secret");
        phone.press("Register");
        // After registering, the list shows the network and olga.
        phone.await("msn\nolga");
        Phone.awaitPoller("unnamed.ChatListScreen");
        phone.select("olga");
        phone.type("Message", "on msn");
        phone.press("Send");
        IMMessage received = nextMessage(olga);
        assertEquals("nora%hotmail.example@msn.jalratro.example", received.getAddresses()[0]);

        phone.press("Back");
        phone.press("Back");
        phone.select("MSN");
        phone.press("Back");
        phone.press("Delete registration");
        phone.press("Yes");
        // After the registration is deleted, olga's roster shrinks to one entry.
        Users.waitFor(() -> roster(olga).size() == 1);

        phone.await("Messenger");
        phone.select("Messenger");
        phone.select("Jalratro");
        // pia's row shows her registered first name and surname.
        phone.await("Pia Lark");
        phone.tick("Pia Lark", true);
        phone.press("Send File");
        phone.press("Yes");
        // The upload page's fs parameter joins the sender's uid, the receiver's uid and the
        // receiver's login with underscores.
        Phone.awaitRequest("http://127.0.0.1:80/jalratro_fs/index.jsp?fs=" + nora.uid + "_" + pia.uid + "_im-pia");
        phone.tick("Olga Ober", true);
        phone.press("Send File");
        phone.press("Yes");
        // Matched on the prefix, then checked in full below to show the login is appended.
        String page = Phone.awaitRequest("http://127.0.0.1:80/jalratro_fs/index.jsp?fs=" + nora.uid + "_" + olga.uid);
        assertEquals("http://127.0.0.1:80/jalratro_fs/index.jsp?fs=" + nora.uid + "_" + olga.uid + "_im-olga", page);
        // Sending a file also sends the receiver a chat notice.
        assertEquals("I'm just about to send you a file, check your Jalratro inbox in a few minutes.",
                nextMessage(olga).getBody());
        assertTrue(Gateway.readAll(new URL(page).openStream()).length > 0);
        // Uploading through the page answers a confirmation, and olga's inbox gets a new entry.
        assertEquals("Your file has been sent to im-olga", Users.upload(page, "photo.jpg", new byte[] {1, 2, 3}));
        assertEquals(5, olga.inbox.get(olga.inbox.size() - 1).getKind());
    }

    @Test
    public void nudgeOrTextAnOfflineContact() throws Exception {
        User quin = Users.other("im-quin", "27820000062");
        User rita = Users.other("im-rita", "27820000063");
        // rita's acceptNudges field is set before the phone is built; her nudge below is refused.
        rita.acceptNudges = 1;
        phone = Users.phone("im-pete", "27820000061", quin, rita);
        phone.select("Messenger");
        phone.select("Jalratro");
        phone.select("im-quin");
        phone.select("Send Nudge");
        // An offline contact receives the nudge as an inbox entry with subject "Nudge".
        Users.waitFor(() -> !quin.inbox.isEmpty() && last(quin).getSubject().equals("Nudge"));
        // The nudge also goes out as an SMS to quin's number.
        assertTrue(Phone.GATEWAY.log.contains("SMS to 27820000062: im-pete nudged you on Jalratro"));
        phone.await("- jalratro");
        phone.select("im-quin");
        phone.select("Send Nudge");
        // A second nudge to the same contact is refused.
        phone.await("Jalratro user has already been nudged");
        phone.press("OK");
        phone.select("Send text message");
        phone.type("Message", "call me");
        phone.press("OK");
        // A text to an offline contact lands in the inbox with the typed text as its body.
        Users.waitFor(() -> last(quin).getText().equals("call me"));
        assertEquals("im-pete", last(quin).getSender());

        phone.await("- jalratro");
        phone.select("im-rita");
        phone.select("Send Nudge");
        // rita's nudge is refused with her login in the message.
        phone.await("im-rita does not accept nudges");

        // A command run for quin that leaves a nudge notice on pete's phone.
        api.runCommand(quin.uid, new String[] {"2", "im-pete", "0"});
        phone.await("You have received 1 nudge - im-quin [wants to chat with you]");
    }

    @Test
    public void readAndTidyTheInbox() throws Exception {
        User tomm = Users.other("im-tomm", "27820000072");
        phone = Users.phone("im-sara", "27820000071");
        User sara = Phone.GATEWAY.byName("im-sara");
        Message text = new Message();
        text.setRecipientId(sara.uid);
        text.setSubject("Hello");
        text.setText("Are you there?");
        // Three items reach sara: a message, an SMS and a file upload.
        api.sendMessage(tomm.uid, text);
        api.sendSms(tomm.uid, "27820000071", "From 27820000072  by sms");
        Users.upload("http://127.0.0.1:80/jalratro_fs/index.jsp?fs=" + tomm.uid + "_" + sara.uid + "_im-sara",
                "note.txt", "the note".getBytes("UTF-8"));
        phone.await("Inbox (3/3)");
        phone.select("Inbox");
        phone.select(">im-tomm");
        phone.await("Are you there?");
        // Adding the sender to contacts also removes this message from sara's inbox, leaving two.
        phone.press("Add to contacts");
        Users.waitFor(() -> sara.contacts.contains(tomm.uid) && sara.inbox.size() == 2);
        phone.press("Back");
        phone.await("Inbox (2/2)");

        phone.select("Inbox");
        phone.select(">im-tomm");
        phone.await("by sms");
        phone.press("Back");
        phone.select(">im-tomm");
        phone.await("File name: note.txt");
        phone.press("Download");
        // Download sends the phone to a link; the newest recorded request must name the file.
        Users.waitFor(() -> !Phone.REQUESTS.isEmpty() && Phone.REQUESTS.get(Phone.REQUESTS.size() - 1).contains("note.txt"));
        String link = Phone.REQUESTS.get(Phone.REQUESTS.size() - 1);
        assertArrayEquals("the note".getBytes("UTF-8"), Gateway.readAll(new URL(link).openStream()));

        phone.press("Back");
        phone.press("Delete multiple");
        // Deleting all text items leaves only the file entry.
        phone.choose("Delete message types", "All text");
        phone.press("OK");
        phone.press("Yes");
        Users.waitFor(() -> sara.inbox.size() == 1);
        assertEquals(1, ((javax.microedition.lcdui.List) phone.await("- Inbox")).size());
        // Delete on the remaining row removes it, leaving the inbox empty.
        phone.press("Delete");
        phone.press("Yes");
        Users.waitFor(() -> sara.inbox.isEmpty());
    }

    @Test
    public void sendAnSmsThroughTheService() throws Exception {
        User vick = Users.other("im-vick", "27820000082");
        phone = Users.phone("im-umar", "27820000081", vick);
        phone.select("More...");
        phone.select("SMS");
        phone.select("im-vick");
        phone.type("Message", "see you at six");
        phone.press("Send");
        // The service prefixes the body with "From", the sender's number and two spaces.
        Users.waitFor(() -> !vick.inbox.isEmpty() && last(vick).getText().equals("From 27820000081  see you at six"));
        assertEquals("im-umar", last(vick).getSender());

        phone.await("SMS");
        phone.press("New SMS");
        phone.type("SMS To", "0829990000");
        StringBuilder longText = new StringBuilder();
        // Appends the 10-character "long text " until the text reaches 170 characters, above the
        // 160 limit.
        while (longText.length() < 170) {
            longText.append("long text ");
        }
        phone.type("Message", longText.toString());
        phone.press("Send");
        phone.await("greater than 160 characters");
        // No returns to the form with the number kept; Yes then sends the long text anyway.
        phone.press("No");
        phone.await("SMS To 0829990000");
        phone.press("Send");
        phone.await("greater than 160 characters");
        phone.press("Yes");
        // The local 0829990000 goes out as 27829990000.
        Users.waitFor(() -> Phone.GATEWAY.log.contains("SMS to 27829990000: From 27820000081  " + longText));
    }

    /** Polls for the user until an instant message arrives. */
    private IMMessage nextMessage(User u) throws Exception {
        // Collects messages over every poll until at least one has come, then answers the first.
        List<IMMessage> got = new ArrayList<>();
        Users.waitFor(() -> {
            for (Object o : api.getEvents(u.uid, 0, new String[0]).getMessages()) {
                got.add((IMMessage) o);
            }
            return !got.isEmpty();
        });
        return got.get(0);
    }

    /** The user's roster from a poll that resends it. */
    private Vector roster(User u) throws Exception {
        Vector pages = api.getEvents(u.uid, 0, new String[0]).getRoster();
        // A poll without a roster answers null, so an empty Vector keeps callers' size() calls
        // working.
        return pages == null ? new Vector() : pages;
    }

    private static Message last(User u) {
        // The newest entry. Callers that may find the inbox empty check isEmpty first.
        return u.inbox.get(u.inbox.size() - 1);
    }
}
