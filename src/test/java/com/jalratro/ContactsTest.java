/*
 * Drives the contact screens of a phone through Phone's select, type, press and await calls, then
 * checks the results on the gateway's User records. The gateway updates those records
 * asynchronously, so the checks poll with Users.waitFor. Each test stores its phone in the shared
 * field, so the @After hook closes it even when the test fails. The helpers open the list, which
 * may first ask whether to search, and add a contact by name or number with an optional message.
 */
package com.jalratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import gateway.User;

public class ContactsTest {

    /**
     * Each test sets this field, and closePhone reads it after the test. A test that makes a
     * second phone, as after a restart, must store that phone here so it is the one closed.
     */
    private Phone phone;

    @After
    public void closePhone() throws Exception {
        Users.close(phone);
    }

    @Test
    public void addEditDeleteContactsAndKeepThemAcrossARestart() throws Exception {
        // A home directory of its own lets Users.restart(home) later start a phone on the same
        // stored data, which is what the last assertions check.
        File home = Files.createTempDirectory("contacts").toFile();
        phone = Users.phone(home, "con carol", "27820000001");
        User dave = Users.other("con dave", "27820000002");
        // dave shares his details and has a personal mailbox, yet his form later shows the service
        // mailbox. That mailbox is his user name with the space turned into an underscore.
        dave.shareDetails = true;
        dave.personalEmail = "dave@home.example";
        User erin = Users.other("con erin", "27820000003");
        // carol is the gateway's record of the phone's own user, and its contacts list is what the
        // waits below poll.
        User carol = Phone.GATEWAY.byName("con carol");
        openContacts(phone);
        // An unregistered name is refused with a dialog and adds nothing; OK closes that dialog.
        addJalratroId(phone, "con nobody", "");
        phone.await("Sorry, con nobody is not a registered user");
        phone.press("OK");
        // A mobile number works in the name field too: it resolves to dave, and the message goes
        // with the request.
        addJalratroId(phone, "27820000002", "hi dave");
        // The gateway records the contact asynchronously, so the test polls instead of asserting
        // at once.
        Users.waitFor(() -> carol.contacts.contains(dave.uid));
        addJalratroId(phone, "con erin", "");
        Users.waitFor(() -> carol.contacts.contains(erin.uid));
        Users.dismiss(phone);
        // The message given when adding arrives as the first item in dave's inbox.
        assertEquals("hi dave", dave.inbox.get(0).getText());

        phone.select("con dave");
        // The rename is checked on the list, whose row then reads Dave D instead of con dave.
        phone.type("Display Name", "Dave D");
        phone.press("Save");
        phone.await("Dave D");
        // Saved again unchanged: the name is no conflict, and the service mailbox stays.
        phone.select("Dave D");
        phone.await("Jalratro Email con_dave@chatline-mail.example");
        phone.press("Save");
        phone.await("- contacts");
        // Selecting opens the contact's form and Cancel leaves it; Delete confirmed with Yes then
        // removes erin. The backup test deletes with the same sequence.
        phone.select("con erin");
        phone.press("Cancel");
        phone.press("Delete");
        phone.press("Yes");
        Users.waitFor(() -> !carol.contacts.contains(erin.uid));
        // Waits for the app to go idle before leaving the list, so the delete has finished before
        // the phone exits and restarts.
        Phone.awaitIdle(phone.midlet);
        phone.press("Back");
        Users.exit(phone);
        // A new phone on the same home directory, so the list can only come from what the first
        // phone stored.
        phone = Users.restart(home);
        openContacts(phone);
        // Both the rename and the delete must have survived the restart.
        String list = Phone.text(phone.await("Dave D"));
        assertFalse(list.contains("con erin"));
    }

    @Test
    public void searchTheDirectoryAndAddAResult() throws Exception {
        phone = Users.phone("con fred", "27820000011");
        User fred = Phone.GATEWAY.byName("con fred");
        User gina = Users.other("con gina", "27820000012");
        openContacts(phone);
        phone.press("Search");
        // A name with no match shows a dialog, and OK returns to the search form.
        phone.type("Quorbit ID", "con ginger");
        phone.press("OK");
        phone.await("Sorry no matching results found");
        phone.press("OK");
        // Clearing the ID field makes the search go by number alone. The number, typed with a
        // leading 0, finds gina, who is registered with 27 in place of that 0.
        phone.type("Quorbit ID", "");
        phone.type("Mobile number", "0820000012");
        phone.press("OK");
        phone.await("results");
        phone.select("con gina");
        // Picking a result asks for a message. Save then adds gina and sends it, and the last two
        // checks confirm both effects.
        phone.type("Message to contact", "hello gina");
        phone.press("Save");
        Users.waitFor(() -> fred.contacts.contains(gina.uid));
        // gina must be the first row under the list's title.
        phone.await("- contacts\ncon gina");
        assertEquals("hello gina", gina.inbox.get(0).getText());
    }

    @Test
    public void backUpAndRestoreTheContactList() throws Exception {
        phone = Users.phone("con hank", "27820000021");
        User hank = Phone.GATEWAY.byName("con hank");
        User ivan = Users.other("con ivan", "27820000022");
        User jody = Users.other("con jody", "27820000023");
        openContacts(phone);
        addJalratroId(phone, "con ivan", "");
        Users.waitFor(() -> hank.contacts.contains(ivan.uid));
        addJalratroId(phone, "con jody", "");
        Users.waitFor(() -> hank.contacts.contains(jody.uid));
        Users.dismiss(phone);
        // The backup is held by the gateway, so the test waits until the gateway has one for hank
        // before changing the list.
        phone.press("Back up");
        Users.waitFor(() -> Users.api().getContactsBackup(hank.uid) != null);
        // One contact is removed on its own and the rest with Delete multiple set to All, so the
        // restore starts from an empty list.
        phone.select("con jody");
        phone.await("Jalratro ID con jody");
        phone.press("Cancel");
        phone.press("Delete");
        phone.press("Yes");
        Users.waitFor(() -> !hank.contacts.contains(jody.uid));
        phone.press("Delete multiple");
        phone.choose("Delete Contacts", "All");
        phone.press("OK");
        phone.press("Yes");
        Users.waitFor(() -> hank.contacts.isEmpty());
        // An empty list asks whether to search, as in openContacts; No reaches the list with its
        // Restore command.
        if (Phone.text(phone.await("ontacts")).contains("Do you want to search")) {
            phone.press("No");
        }
        // Restore brings back the list as it was backed up, and ivan's return is checked both on
        // screen and on the gateway.
        phone.press("Restore");
        phone.await("con ivan");
        Users.waitFor(() -> hank.contacts.contains(ivan.uid));
    }

    @Test
    public void inviteAFriendByNumber() throws Exception {
        phone = Users.phone("con jack", "27820000031");
        User jack = Phone.GATEWAY.byName("con jack");
        User kate = Users.other("con kate", "27820000032");
        phone.press("Invite a friend");
        // The number is typed with a leading 0 and expected back with 27 in its place, both in the
        // confirmation and in the gateway's SMS log line.
        phone.type("Recipient mobile number", "0829999999");
        // With Use my details set to Yes, the SMS puts jack's name and number before the typed
        // message.
        phone.choose("Use my details", "Yes");
        phone.type("Message", "join me");
        phone.press("Send");
        assertTrue(Phone.text(phone.await("Your invite has been sent to")).endsWith(" sent to 27829999999"));
        assertTrue(Phone.GATEWAY.log.contains("SMS to 27829999999: con jack (27820000031) invites you to join Jalratro: join me"));
        phone.press("OK");
        phone.press("Invite a friend");
        // kate's number belongs to a registered user, so instead of an SMS she is added to jack's
        // contacts. The gateway already holds her when the notice shows, so no wait is needed.
        phone.type("Recipient mobile number", "0820000032");
        phone.press("Send");
        phone.await("added to your contacts");
        assertTrue(jack.contacts.contains(kate.uid));
    }

    /** Opens the Contacts row; an empty list first asks whether to search (No). */
    static void openContacts(Phone phone) throws Exception {
        phone.select("Contacts");
        // Awaiting "ontacts" matches the screen whether it says Contacts or contacts. Only the
        // empty-list prompt holds the search question, and No answers it to reach the list.
        if (Phone.text(phone.await("ontacts")).contains("Do you want to search")) {
            phone.press("No");
        }
    }

    /**
     * Adds a contact from the contacts list. The first Save submits the name or number, and the
     * second Save sends the message, which may be empty, with the request.
     */
    private static void addJalratroId(Phone phone, String name, String message) throws Exception {
        // Any dialog left by an earlier step is closed first, and the list must be showing before
        // New is pressed.
        Users.dismiss(phone);
        phone.await("- contacts");
        phone.press("New");
        phone.type("Name", name);
        phone.press("Save");
        phone.type("Message to contact", message);
        phone.press("Save");
    }
}
